/*
 * Drives the running demo with real key events from xdotool. It checks what each key does to the
 * song position, StartTriangle's clock, bloom, the active input processors and the engine thread.
 * It starts its own engine instead of extending EngineTest, and it needs an X server with xdotool.
 */
package com.garbenor

import com.garbenor.RunningEngine.gl
import com.other.StartTriangle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Keys typed into the demo's window through the X server, as a user types them.
class KeysTest {
    private fun xdotool(vararg args: String) {
        ProcessBuilder(listOf("xdotool") + args).inheritIO().start().waitFor()
        // Half a second of frames lets the engine handle the key before the next check.
        RunningEngine.frames(0.5f)
    }

    @Test
    fun `keys reset, pause, switch bloom, change scene and quit`() {
        val engine = RunningEngine.start()
        // StartTriangle is taken from the input processors; its removal from them is what the F5
        // check looks for.
        val startTriangle = gl { engine.inputMultiplexer.processors.first { it is StartTriangle } as StartTriangle }
        RunningEngine.frames(2f)

        val played = gl { engine.songPosition() }
        xdotool("key", "F1")
        // After F1 the song position is lower than before the key.
        assertTrue(gl { engine.songPosition() } < played)

        xdotool("key", "space")
        val paused = gl { startTriangle.triangleToCenter.runningTime }
        RunningEngine.frames(0.5f)
        // While paused, the animation clock stands still across half a second.
        assertEquals(paused, gl { startTriangle.triangleToCenter.runningTime })
        xdotool("key", "space")
        assertTrue(gl { startTriangle.triangleToCenter.runningTime } > paused)

        xdotool("key", "b")
        assertFalse(gl { engine.bloom.enabled })
        xdotool("key", "b")
        assertTrue(gl { engine.bloom.enabled })

        xdotool("key", "F5")
        assertFalse(gl { engine.inputMultiplexer.processors.contains(startTriangle) })

        xdotool("keydown", "Escape")
        // Escape is held down until the engine thread ends or 10 s pass.
        RunningEngine.thread.join(10000)
        xdotool("keyup", "Escape")
        assertFalse(RunningEngine.thread.isAlive)
    }
}
