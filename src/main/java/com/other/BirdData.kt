/*
 * Holds per-bird parallel arrays, each sized numBirds and indexed by bird number, which Birds
 * fills each frame and uploads as shader uniforms; speeds and offsets are randomized once at
 * construction.
 */
package com.other

import com.badlogic.gdx.math.MathUtils
import com.garbenor.Entity
import org.joml.Vector4f

class BirdData(val numBirds: Int) {
    var matrix: Array<Entity>
    var positions: Array<Vector4f>
    var interpolationState: FloatArray
    var interpolationSpeed: FloatArray
    var interpolationOffset: FloatArray

    init {
        positions = Array(numBirds) { Vector4f(0f) }
        interpolationState = FloatArray(numBirds)
        interpolationSpeed = FloatArray(numBirds) { MathUtils.random(0.8f, 3.5f) }
        interpolationOffset = FloatArray(numBirds) { MathUtils.random(0f, 1f) }
        matrix = Array(numBirds) { Entity() }
    }

}
