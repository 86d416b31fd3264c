/*
 * Turns a fade state and the time spent in it into the alpha of one untextured screen quad blended
 * over the frame. update must run each frame for a fade to advance and end; render only reads the
 * state.
 */
package com.garbenor

import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_SRC_ALPHA
import org.lwjgl.opengl.GL11.glBlendFunc
import org.lwjgl.opengl.GL11.glDisable
import org.lwjgl.opengl.GL11.glEnable
import kotlin.math.min

/**
 * Fades the whole screen to and from black over the scenes. Setting fadeState starts that state
 * afresh; a finished fade goes on to BLACK or VISIBLE.
 */
class ScreenFader(val engine: GameEngine) {
    var fadeInTime = 1f
    var fadeOutTime = 1f
    private var time = 0f
    var fadeState = FadeState.VISIBLE
        set(value) {
            field = value
            time = 0f
        }

    private val quad = ScreenQuadNoTexture()
    private val shader = Demo.getShader("screenFader")

    fun update(delta: Float) {
        time += delta
        // Example: with fadeOutTime 2, updates of 0.5 and 1.6 bring time to 2.1, so the state
        // becomes BLACK and the setter sets time back to 0.
        if (fadeState == FadeState.FADING_OUT && time >= fadeOutTime) fadeState = FadeState.BLACK
        if (fadeState == FadeState.FADING_IN && time >= fadeInTime) fadeState = FadeState.VISIBLE
    }

    fun render() {
        val alpha = when (fadeState) {
            FadeState.VISIBLE -> return
            FadeState.BLACK -> 1f
            // min keeps alpha at most 1 if time passes the length before update ends the fade.
            FadeState.FADING_OUT -> min(1f, time / fadeOutTime)
            // Example: fadeInTime 1 and time 0.25 give alpha 0.75, so about 64 of 255 of a white
            // screen shows.
            FadeState.FADING_IN -> 1f - min(1f, time / fadeInTime)
        }
        glDisable(GL_DEPTH_TEST)
        glEnable(GL_BLEND)
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        shader.use {
            it.setUniform("alpha", alpha)
            quad.render()
        }
        glDisable(GL_BLEND)
    }
}
