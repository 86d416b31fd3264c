/*
 * Plays the demo's music under MusicSync with a small unsorted event list. It checks which
 * listeners fire and in what order, both at first and after seeking back.
 */
package com.mygdx.game

import com.garbenor.Demo
import com.garbenor.EngineTest
import com.garbenor.RunningEngine
import com.garbenor.RunningEngine.gl
import com.other.StaticInitialization
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MusicSyncTest : EngineTest() {
    @Test
    fun `events call their listeners in time order as the track passes them, once, and again after playing from earlier`() {
        val fired = mutableListOf<String>()
        fun listener(name: String) = object : Syncable {
            override fun sync() {
                fired += name
            }
        }
        val sync = gl {
            // The events are out of order and include a blank line and a tag with no listener;
            // they must be sorted and both of the extra lines ignored.
            MusicSync("0.60 C\n0.20 A\n\n0.40 B\n0.50 NONE\n", Demo.assetManager, StaticInitialization.musicFileName).apply {
                addSync(listener("A"), "A")
                addSync(listener("B1"), "B")
                addSync(listener("B2"), "B")
                addSync(listener("C"), "C")
                play(Timestamp(0, 0, 0f))
            }
        }
        fun playUntil(seconds: Float) {
            // update is called repeatedly on the render thread so that events fire as the track
            // passes them.
            while (gl { sync.update(); sync.position() } < seconds) Thread.sleep(20)
        }

        gl { sync.update() }
        // Right after playing from 0, no event time has passed yet.
        assertEquals(listOf<String>(), fired)
        playUntil(0.8f)
        assertEquals(listOf("A", "B1", "B2", "C"), fired)
        fired.clear()
        // Seeking to 0.3 s makes B and C due again, but not A at 0.2.
        gl { sync.play(Timestamp(0, 0, 0.3f)) }
        playUntil(0.8f)
        assertEquals(listOf("B1", "B2", "C"), fired)
    }
}
