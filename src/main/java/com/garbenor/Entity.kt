/*
 * Position, rotation and scale of an object, combined by model().
 */
package com.garbenor

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

open class Entity {
    private val model = Matrix4f()
    var position = Vector3f(0f)
    var rotation = Quaternionf().identity()
    var scale = Vector3f(1f)

    fun model() : Matrix4f {
        // Returns one reused matrix rebuilt on each call; vertices are scaled, then rotated, then
        // translated.
        return model.identity().translate(position).rotate(rotation).scale(scale)
    }
}
