/*
 * Tests bloom on its own and then a Tomb scene, all through the shared RunningEngine. The bloom
 * test draws a white square and compares a pixel inside it with one just outside it. The
 * see-through test draws the tomb over a red background and then a blue one. The logo test seeks
 * the music and then compares frames with the logo hidden and shown. Any test that turns bloom off
 * turns it back on at the end, because later tests use the same engine.
 */
package com.other

import com.garbenor.DummyScene
import com.garbenor.Framebuffer
import com.garbenor.EngineTest
import com.garbenor.RunningEngine
import com.garbenor.RunningEngine.gl
import com.garbenor.frame
import com.garbenor.renderOnThis
import com.garbenor.renderWith
import com.mygdx.game.Timestamp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_SCISSOR_TEST
import org.lwjgl.opengl.GL11.glClear
import org.lwjgl.opengl.GL11.glClearColor
import org.lwjgl.opengl.GL11.glDisable
import org.lwjgl.opengl.GL11.glEnable
import org.lwjgl.opengl.GL11.glScissor

class TombTest : EngineTest() {
    @Test
    fun `bloom spreads the bright parts around them, and is off when disabled`() = gl<Unit> {
        val bloom = RunningEngine.engine.bloom
        glDisable(GL_DEPTH_TEST)
        fun glowBesideBox(): Int {
            glClearColor(0f, 0f, 0f, 1f)
            glClear(GL_COLOR_BUFFER_BIT)
            bloom.renderWith {
                glClear(GL_COLOR_BUFFER_BIT)
                glEnable(GL_SCISSOR_TEST)
                // The square covers x 600 to 760 and y 300 to 460. Pixel (680, 380) lies inside
                // it, and pixel (590, 380) lies 10 px left of its edge.
                glScissor(600, 300, 160, 160)
                glClearColor(1f, 1f, 1f, 1f)
                glClear(GL_COLOR_BUFFER_BIT)
                glDisable(GL_SCISSOR_TEST)
                // The clear colour is set back to black so that the next outer clear is black
                // again.
                glClearColor(0f, 0f, 0f, 1f)
            }
            // Index 0 is the first channel of the sampled pixel, and it must be at full intensity
            // inside the square.
            assertEquals(255, RunningEngine.pixel(680, 380)[0])
            return RunningEngine.pixel(590, 380)[0]
        }
        bloom.enabled = true
        // With bloom on, glow must leak past the square's edge. With bloom off, that pixel stays
        // black.
        assertTrue(glowBesideBox() > 10)
        bloom.enabled = false
        assertEquals(0, glowBesideBox())
        bloom.enabled = true
    }

    @Test
    fun `the diamonds are drawn see-through over the room`() = gl<Unit> {
        val engine = RunningEngine.engine
        val tomb = Tomb(engine)
        tomb.onEnter(DummyScene(engine))
        tomb.update(0.016f)
        engine.bloom.enabled = false
        // The background matches the 1366 by 768 frame, so every frame pixel has a background
        // behind it.
        val background = Framebuffer(engine, 1366, 768)
        fun over(r: Float, g: Float, b: Float): IntArray {
            background.renderOnThis {
                glClearColor(r, g, b, 1f)
                glClear(GL_COLOR_BUFFER_BIT)
            }
            tomb.rend(background.attachmentTexture())
            return frame()
        }
        val overRed = over(1f, 0f, 0f)
        val overBlue = over(0f, 0f, 1f)
        // 0xff0000 is the packed pure red that frame() returns for background-only pixels. Any
        // other value counts as a diamond pixel.
        val diamondPixels = overRed.indices.filter { overRed[it] != 0xff0000 }
        assertTrue(diamondPixels.size > 1000, "${diamondPixels.size} pixels of diamonds")
        // A diamond pixel whose value changes when the background changes lets the background show
        // through.
        val seeThrough = diamondPixels.count { overRed[it] != overBlue[it] }
        assertTrue(seeThrough > diamondPixels.size / 2, "$seeThrough of ${diamondPixels.size} see-through")
        engine.bloom.enabled = true
    }

    @Test
    fun `the logo fades in from 54 s`() {
        val engine = RunningEngine.engine
        val tomb = gl { Tomb(engine).apply { onEnter(DummyScene(engine)) } }
        gl { engine.music.play(Timestamp(0, 0, 50f)) }
        gl { tomb.update(0.016f) }
        // At 50 s, before the 54 s fade-in starts, the logo must still be fully transparent.
        assertEquals(0f, tomb.demoImage.alpha)
        gl { engine.music.play(Timestamp(0, 0, 55f)) }
        // Ten 16 ms updates after the seek to 55 s give the fade time to start.
        repeat(10) { gl { tomb.update(0.016f) } }
        assertTrue(tomb.sceneState.contains(Tomb.DiamondState.LOGO))
        assertTrue(tomb.demoImage.alpha > 0f)
        gl {
            engine.bloom.enabled = false
            val background = Framebuffer(engine, 1366, 768)
            fun withLogo(alpha: Float): IntArray {
                tomb.demoImage.alpha = alpha
                tomb.rend(background.attachmentTexture())
                return frame()
            }
            val hidden = withLogo(0f)
            val shown = withLogo(1f)
            engine.bloom.enabled = true
            // Every pixel must change when the logo is shown. None of the three 8-bit channels, at
            // shifts 0, 8 and 16, may get darker.
            assertTrue(shown.indices.all { shown[it] != hidden[it] && (0..16 step 8).all { s -> (shown[it] shr s and 255) >= (hidden[it] shr s and 255) } })
            // The music is rewound to 0 s so that later tests do not start at 55 s.
            engine.music.play(Timestamp(0, 0, 0f))
        }
    }
}
