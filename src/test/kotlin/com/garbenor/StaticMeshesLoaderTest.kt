/*
 * Loads the diamond model in both VBO modes and checks its vertex count, its texture, the VAO's
 * buffer types, and that drawing it colours the centre pixel. A file that can't be imported must
 * throw with its name in the message.
 */
package com.garbenor

import com.garbenor.RunningEngine.gl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT
import org.lwjgl.opengl.GL11.glClear

class StaticMeshesLoaderTest : EngineTest() {
    @Test
    fun `loads the diamond with its texture, packed or interleaved, and draws it`() = gl<Unit> {
        for (mode in StaticMeshesLoader.VBOMode.values()) {
            val meshes = StaticMeshesLoader.load("examples/models/diamond/diamond.obj", "examples/models/diamond", vboMode = mode)
            assertEquals(1, meshes.size)
            val mesh = meshes.first()!!
            assertEquals(24, mesh.vertexCount)
            // 64 is the width of the diamond's diffuse texture, which shows the material was read
            // from the texture folder.
            assertEquals(64, mesh.material?.texture?.width)
            val types = if (mode == StaticMeshesLoader.VBOMode.Packed)
                setOf(VBOType.Position, VBOType.TextureUV, VBOType.Normal, VBOType.Index)
            else setOf(VBOType.CombinedAll, VBOType.Index)
            // Packed mode gives one buffer per attribute, interleaved mode one CombinedAll buffer,
            // and both modes add Index.
            assertEquals(types, mesh.vao.vboMap.keys)

            glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
            val shader = Demo.getShader("model")
            shader.use {
                mesh.material?.texture?.bind(0)
                it.setUniform("projectionMatrix", Matrix4f().perspective(1.3f, RunningEngine.engine.aspectRatio(), 0.01f, 100f))
                // The camera sits at z = -3 and looks at the origin.
                it.setUniform("worldMatrix", Matrix4f().lookAt(Vector3f(0f, 0f, -3f), Vector3f(0f), Vector3f(0f, 1f, 0f)))
                it.setUniform("modelMatrix", Matrix4f())
                mesh.draw()
            }
            // Every channel above 0 at the centre means the model was drawn over the cleared
            // black.
            assertTrue(RunningEngine.pixel(683, 384).all { c -> c > 0 })
        }
    }

    @Test
    fun `a file it can't import throws`() = gl<Unit> {
        val e = assertThrows<Exception> { StaticMeshesLoader.load("examples/models/none.obj", "examples/models") }
        // The loader's exception includes the path it was given.
        assertTrue(e.message!!.contains("none.obj"))
    }
}
