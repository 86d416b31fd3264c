/*
 * Runs example scenes in the shared engine and checks that each one draws visible pixels. It also
 * checks that resizing WBOIT leaves the number of GL textures and framebuffers unchanged.
 */
package com.elvodor

import com.garbenor.EngineTest
import com.garbenor.RunningEngine
import com.garbenor.RunningEngine.gl
import com.garbenor.frame
import com.other.WBOIT
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL30

class ExampleScenesTest : EngineTest() {
    @Test
    fun `each example scene beside the demo's scenes draws its picture`() {
        val engine = RunningEngine.engine
        // The scenes are built inside gl so that their GL calls run on the render thread.
        val scenes = gl { listOf(TriangleExample(engine), Example2(engine), Starfield(engine), WBOIT(engine)) }
        for (scene in scenes) {
            gl {
                scene.create()
                engine.addScene(scene)
                engine.changeScene(scene::class, true)
            }
            // Sleeping lets the engine draw frames of the new scene by itself before the check.
            RunningEngine.frames(0.3f)
            val lit = gl {
                scene.update(0.016f)
                scene.render()
                // Counts pixels that are not pure black in the frame just drawn.
                frame().count { it != 0 }
            }
            assertTrue(lit > 500, "${scene::class.simpleName} lit $lit pixels")
        }
    }

    @Test
    fun `the WBOIT scene replaces its targets when the window is resized`() = gl<Unit> {
        val wboit = WBOIT(RunningEngine.engine).apply { create() }
        // Probes GL names 1 to 20000; if resize leaked or lost objects, this count would differ.
        fun targets() = (1..20000).count { GL11.glIsTexture(it) || GL30.glIsFramebuffer(it) }
        val before = targets()
        wboit.resize(1366, 768)
        assertEquals(before, targets())
    }
}
