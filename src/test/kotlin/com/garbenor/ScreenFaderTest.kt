/*
 * Draws the fader over a white screen and reads the centre pixel's red value to check the alpha in
 * each fade state.
 */
package com.garbenor

import com.garbenor.RunningEngine.gl
import com.garbenor.RunningEngine.pixel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.glClear
import org.lwjgl.opengl.GL11.glClearColor

class ScreenFaderTest : EngineTest() {
    // Grey level of a white screen with the fader drawn over it.
    private fun ScreenFader.shade(): Int {
        glClearColor(1f, 1f, 1f, 1f)
        glClear(GL_COLOR_BUFFER_BIT)
        render()
        // 683, 384 is the centre of the 1366x768 window.
        return pixel(683, 384)[0]
    }

    @Test
    fun `fades out to black and back in over the set times`() = gl<Unit> {
        val fader = ScreenFader(RunningEngine.engine)
        assertEquals(255, fader.shade())
        fader.fadeState = FadeState.BLACK
        assertEquals(0, fader.shade())

        fader.fadeState = FadeState.FADING_OUT
        fader.fadeOutTime = 2f
        fader.update(0.5f)
        // 0.5 of 2 s gives alpha 0.25, leaving 255 * 0.75, about 191, of the white.
        assertEquals(191.0, fader.shade().toDouble(), 2.0)
        // The total of 2.1 s passes fadeOutTime, so the fade ends in BLACK.
        fader.update(1.6f)
        assertEquals(FadeState.BLACK, fader.fadeState)
        assertEquals(0, fader.shade())

        // Setting the state resets time to 0 before the fade-in starts.
        fader.fadeState = FadeState.FADING_IN
        fader.fadeInTime = 1f
        fader.update(0.25f)
        // 0.25 of 1 s gives alpha 0.75, so about 64 of the white shows.
        assertEquals(64.0, fader.shade().toDouble(), 2.0)
        fader.update(1f)
        assertEquals(FadeState.VISIBLE, fader.fadeState)
        assertEquals(255, fader.shade())
    }
}
