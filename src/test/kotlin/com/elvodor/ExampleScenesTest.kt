package com.elvodor

import com.garbenor.EngineTest
import com.garbenor.RunningEngine
import com.garbenor.RunningEngine.gl
import com.garbenor.frame
import com.other.WBOIT
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExampleScenesTest : EngineTest() {
    @Test
    fun `each example scene beside the demo's scenes draws its picture`() {
        val engine = RunningEngine.engine
        val scenes = gl { listOf(TriangleExample(engine), Example2(engine), Starfield(engine), WBOIT(engine)) }
        for (scene in scenes) {
            gl {
                scene.create()
                engine.addScene(scene)
                engine.changeScene(scene::class, true)
            }
            RunningEngine.frames(0.3f)
            val lit = gl {
                scene.update(0.016f)
                scene.render()
                frame().count { it != 0 }
            }
            assertTrue(lit > 500, "${scene::class.simpleName} lit $lit pixels")
        }
    }
}
