/*
 * Wraps a diamond mesh that carries its own coloured point light and can fade out. Each frame,
 * update first runs the optional per-instance behaviour, then, while dimming is on, raises the
 * light's attenuation and lowers opacity, and copies the results into pointLight. When a sync tag
 * is given, a music sync puts opacity and attenuation back to their start values. Drawing only
 * issues the indexed draw, so the caller binds the shader and sets uniforms first.
 */
package com.other

import com.garbenor.GameEngine
import com.garbenor.MeshObject
import com.garbenor.StaticMeshesLoader
import com.mygdx.game.Syncable
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import kotlin.math.max
import kotlin.math.min

class Diamond(val engine: GameEngine, val generalColor: Vector3f, val colorAdd: Vector3f = Vector3f(0.0f), val syncTag: String? = null) {

    var pointLight = PointLight()
    val initialScale = Vector3f(1.6f)
    val initialOpacity = 0.6f
    var opacity = initialOpacity
    var enableDimming = false
    /**
     * Called with the diamond as receiver and the frame delta; it runs before the dimming step, so
     * it can switch enableDimming in the same frame.
     */
    var updateBehaviour: (Diamond.(Float) -> Unit)? = null
        private set

    fun setUpdateBehaviour(behaviour: (Diamond, Float) -> Unit) { updateBehaviour = behaviour }

    val constLinear = 0.1f
    val constQuadratic = 0.092f

    var linearInitial = constLinear
    var quadraticInitial = constQuadratic
    var linearChanging = linearInitial
    var quadraticChanging = quadraticInitial

    val meshObject = MeshObject(StaticMeshesLoader.load("examples/models/diamond/diamond.obj",
            "examples/models/diamond", vboMode = StaticMeshesLoader.VBOMode.Interleaved).first()!!)

    /**
     * reset must run here so that pointLight holds the diamond's colours before the first update.
     */
    init {
        reset()

        if (syncTag != null)
            // The sync leaves enableDimming as it is, so an active fade starts again from the
            // initial values.
            engine.music.addSync(object : Syncable {
                override fun sync() {
                    opacity = initialOpacity
                    linearChanging = linearInitial
                    quadraticChanging = quadraticInitial
                    quadraticChanging = quadraticInitial
                    linearChanging = linearInitial
                    pointLight.linear = linearChanging
                    pointLight.quadratic = quadraticChanging
                }
            }, syncTag)
    }

    var speed = 3.0f

    var opacitySpeed = 10.0f

    fun reset() {
        meshObject.scale = Vector3f(5.5f)
        enableDimming = false

        // Vector3f.mul works in place, so ambient and specular scale copies of generalColor
        val ambient = Vector3f(generalColor).mul(0.5f)
        val diffuse = generalColor
        val specular = Vector3f(generalColor).mul(2.0f)

        opacity = initialOpacity
        linearChanging = linearInitial
        quadraticChanging = quadraticInitial
        pointLight.linear = linearInitial
        pointLight.quadratic = quadraticInitial
        // Built after the fields above, so the light gets the current initial attenuation; it
        // holds the same position object as the mesh, and diffuse is generalColor itself.
        pointLight = PointLight(meshObject.position, 0.01f,
                linearInitial,
                quadraticInitial,
                ambient, diffuse, specular)
    }

    fun update(delta: Float) {
        updateBehaviour?.invoke(this, delta)

        val max = 5.0f
        // With delta 0.1 and speed 3, linear goes from 0.1 to 0.4 and stops at 5; opacity drops
        // 1.0 per 0.1 s, so from 0.6 it is clamped to 0 in one such frame.
        if (enableDimming) {
            linearChanging += delta * speed
            quadraticChanging += delta * speed
            linearChanging = min(max, linearChanging)
            quadraticChanging = min(max, quadraticChanging)
            opacity -= delta * opacitySpeed
            opacity = max(0.0f, opacity)
        }

        // Written every frame, even without dimming, so values set by sync or by the behaviour
        // reach the light.
        pointLight.quadratic = quadraticChanging
        pointLight.linear = linearChanging
    }

    fun render() {
        meshObject.mesh.vao.bind()
        GL11.glDrawElements(GL11.GL_TRIANGLES, meshObject.mesh.vertexCount, GL11.GL_UNSIGNED_INT, 0)
        meshObject.mesh.vao.unbind()
    }
}
