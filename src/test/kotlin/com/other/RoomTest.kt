/*
 * Renders a Room lit by four Diamonds through the shared running engine and checks that the wall
 * pixel is bright, then that it loses most of its brightness once every diamond dims. The local
 * helper updates, clears, draws and sums the channels of one pixel. A second test checks how a
 * Diamond scales its colour into its point light.
 */
package com.other

import com.garbenor.EngineTest
import com.garbenor.RunningEngine
import com.garbenor.RunningEngine.gl
import org.joml.Matrix4f
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT
import org.lwjgl.opengl.GL11.glClear

class RoomTest : EngineTest() {
    @Test
    fun `the walls are lit by the diamonds and darken as they dim`() = gl<Unit> {
        val engine = RunningEngine.engine
        val camPos = Vector3f(0f, 0f, -3f)
        // All four diamonds have colour 1 on each channel.
        val diamonds = Array(4) { Diamond(engine, Vector3f(1f)) }
        val room = Room(camPos, diamonds)
        val projection = Matrix4f().perspective(1.3f, engine.aspectRatio(), 0.01f, 100f)
        val world = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))
        fun wall(): Int {
            room.update(0f)
            glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
            room.render(projection, world)
            // The pixel is at half of 1366 by 768, which is the frame size the Tomb tests use.
            return RunningEngine.pixel(683, 384).sum()
        }

        val lit = wall()
        assertTrue(lit > 150, "lit wall $lit")
        diamonds.forEach {
            it.enableDimming = true
            // With dimming on, a two-second step moves each diamond well into its dimming.
            it.update(2f)
        }
        val dimmed = wall()
        // For example, a lit sum of 400 requires the dimmed sum to be below 100.
        assertTrue(dimmed < lit / 4, "dimmed $dimmed, lit $lit")
    }

    @Test
    fun `a diamond's light is half its colour in ambient and twice in specular`() = gl<Unit> {
        // A colour of 0.4 should give ambient 0.2, diffuse 0.4 and specular 0.8.
        val light = Diamond(RunningEngine.engine, Vector3f(0.4f)).pointLight
        assertEquals(Vector3f(0.2f), light.ambient)
        assertEquals(Vector3f(0.4f), light.diffuse)
        assertEquals(Vector3f(0.8f), light.specular)
    }
}
