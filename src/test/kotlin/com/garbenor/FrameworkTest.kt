/*
 * Tests engine pieces on the render thread: shader registration and loading, scene switching,
 * framebuffers, VAO buffer slots and LerpService timing. Each GL test runs inside gl, so a failed
 * assertion completes the future exceptionally and is rethrown on the test thread.
 */
package com.garbenor

import com.badlogic.gdx.math.Interpolation
import com.elvodor.TriangleExample
import com.garbenor.RunningEngine.gl
import com.garbenor.RunningEngine.pixel
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.glClear
import org.lwjgl.opengl.GL11.glClearColor
import java.io.File

class FrameworkTest : EngineTest() {
    @Test
    fun `shaders are registered once and looked up by name`() = gl<Unit> {
        // model is already registered, so adding it again throws; an unknown name throws as well.
        assertThrows<Exception> { Demo.addShader("model", "examples/model.vs", "examples/model.fs") }
        assertThrows<Exception> { Demo.getShader("no such shader") }
        assertTrue(Demo.shaderExists("model"))
    }

    @Test
    fun `a shader program read as a resource gets its version line`() = gl<Unit> {
        val vertex = File.createTempFile("plain", ".vs").apply { deleteOnExit() }
        // Without a version line GLSL defaults to 1.10, where layout and out fail to compile, so a
        // successful build shows that a version line was added.
        vertex.writeText("layout(location = 0) in vec2 position;\nvoid main() { gl_Position = vec4(position, 0.0, 1.0); }\n")
        val fragment = File.createTempFile("plain", ".fs").apply { deleteOnExit() }
        fragment.writeText("out vec4 color;\nvoid main() { color = vec4(1.0); }\n")
        ShaderProgram(vertex.path, fragment.path, internalResource = true).cleanup()
    }

    @Test
    fun `changing to a scene that was never added throws`() = gl<Unit> {
        // TriangleExample is never added to the engine in this class, so changing to it throws.
        assertThrows<Exception> { RunningEngine.engine.changeScene(TriangleExample::class) }
    }

    @Test
    fun `a framebuffer is drawn into and then onto the screen`() = gl<Unit> {
        val engine = RunningEngine.engine
        val framebuffer = RenderableFramebuffer(engine, 64, 64, Framebuffer.defaultFBOTextureInit, Demo.getShader("screenPlain"))
        framebuffer.renderOnThis {
            glClearColor(1f, 0f, 0f, 1f)
            glClear(GL_COLOR_BUFFER_BIT)
        }
        glClearColor(0f, 0f, 0f, 1f)
        glClear(GL_COLOR_BUFFER_BIT)
        framebuffer.render { it.shader.bindGLTexture("texture0", 0, framebuffer.attachmentTexture()) }
        // 683, 384 is the centre of the 1366x768 window; red there means the framebuffer's red was
        // drawn over the black screen.
        assertArrayEquals(intArrayOf(255, 0, 0), pixel(683, 384))
        // The default texture init makes no attachment ONE, so asking for it throws.
        assertThrows<Exception> { framebuffer.attachmentTexture(Framebuffer.FBOTexture.ONE) }
        framebuffer.dispose()
    }

    @Test
    fun `a VAO holds one VBO of a type unless it is overwritten`() = gl<Unit> {
        val vao = BaseScene.VAO()
        val first = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))
        // A second Position VBO without overwrite throws and leaves the first one in place.
        assertThrows<Exception> { vao.attachVBO(VBOType.Position, VBO(0, 0, 3)) }
        assertEquals(first, vao.getVBO(VBOType.Position))
        val second = vao.attachVBO(VBOType.Position, VBO(0, 0, 3), overwrite = true)
        assertEquals(second, vao.getVBO(VBOType.Position))
        // A type that was never attached throws instead of giving null.
        assertThrows<Exception> { vao.getVBO(VBOType.Normal) }
        vao.dispose()
    }

    @Test
    fun `a lerp runs its length, holds its end, stands still while disabled and finishes only at its end`() {
        val lerp = LerpService(Interpolation.linear, 2f)
        lerp.update(0.5f)
        // Linear over 2 s: 0.5 s in gives 0.25.
        assertEquals(0.25f, lerp.apply())
        lerp.update(5f)
        // Time past the length holds at the end, so 5.5 s gives 1 and the lerp is finished.
        assertEquals(1f, lerp.apply())
        assertTrue(lerp.isFinished)
        val disabled = LerpService(Interpolation.linear, 2f, false)
        disabled.update(1f)
        // While disabled, update does not advance time, so the value stays 0.
        assertEquals(0f, disabled.apply())
        assertFalse(disabled.isFinished)
        val overshooting = LerpService(Interpolation.swingOut, 2f)
        overshooting.update(1f)
        // swingOut overshoots 1 halfway, yet isFinished stays false, so finishing depends on time,
        // not on the value.
        assertTrue(overshooting.apply() > 1f)
        assertFalse(overshooting.isFinished)
    }
}
