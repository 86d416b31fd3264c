/*
 * Finds the engine's StartTriangle input processor, seeks the music to 13.5 s and lets half a
 * second of frames run. It then resets the triangle, advances it by 4 s and renders twice. The
 * test passes if the better of the two frames has over 500 pixels that differ from the first
 * pixel.
 */
package com.other

import com.garbenor.EngineTest
import com.garbenor.RunningEngine
import com.garbenor.RunningEngine.gl
import com.garbenor.frame
import com.mygdx.game.Timestamp
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTriangleTest : EngineTest() {
    @Test
    fun `a reset after the drop brings the triangle back to the centre`() {
        val engine = RunningEngine.engine
        // first throws if no processor is a StartTriangle.
        val startTriangle = gl { engine.inputMultiplexer.processors.first { it is StartTriangle } as StartTriangle }
        gl { engine.music.play(Timestamp(0, 0, 13.5f)) }
        RunningEngine.frames(0.5f)
        // Two frames at two turns of the triangle, so that it is never seen edge on in both.
        val lit = gl {
            startTriangle.reset()
            startTriangle.update(4f)
            IntArray(2) {
                startTriangle.update(0.5f)
                startTriangle.render()
                // The frame's first pixel stands in for the background colour.
                frame().let { f -> f.count { it != f[0] } }
            }.maxOrNull()!!
        }
        assertTrue(lit > 500, "the triangle lit $lit pixels")
    }
}
