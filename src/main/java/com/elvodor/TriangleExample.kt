/*
 * Draws a single magenta triangle through an indexed draw call and hooks a music sync event to a
 * light. The init block registers and loads the "triangle" shader and builds the projection and
 * camera matrices. It then fills a VAO with a position buffer and an index buffer, in that order.
 * It also registers a callback under "FF02" that prints a message and sets a light when the engine
 * has networked lights. Each frame, render clears the screen, sets the colour and both matrices on
 * the shader, and draws the three indices from the VAO.
 */
package com.elvodor

import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.VBO
import com.garbenor.VBOType
import com.garbenor.use
import kotlinx.support.jdk7.use
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.system.MemoryStack

class TriangleExample(override val engine: GameEngine) : BaseScene()
{
    private lateinit var vao:VAO
    private lateinit var shader: com.garbenor.ShaderProgram

    private val camPos = org.joml.Vector3f(0f, 0f, -1f)
    private lateinit var worldMatrix: org.joml.Matrix4f
    private lateinit var projectionMatrix: org.joml.Matrix4f

    val positions = floatArrayOf(
            -.5f, .5f, 0f,
            -.5f,-.5f, 0f,
            .5f,-.5f, 0f)

    val indices = intArrayOf(0,1,2)

    override fun reset() {

    }

    init {
        Demo.addShader("triangle", "examples/triangle/triangle.vs", "examples/triangle/triangle.fs")

        shader = Demo.getShader("triangle")

        val fov = Math.toRadians(75.toDouble()).toFloat()
        projectionMatrix = org.joml.Matrix4f().perspective(fov, engine.aspectRatio(), 0.01f, 100f)

        // The camera sits at z = -1, looks at the origin and treats +y as up.
        worldMatrix = org.joml.Matrix4f().lookAt(camPos, org.joml.Vector3f(0f),org.joml.Vector3f(0f,1f,0f))

        vao = VAO()
        vao.use {
            MemoryStack.stackPush().use { stack ->
                val positionVBO = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))

                // glBufferData copies the data into GL storage, so this stack buffer can be freed
                // when the block ends.
                val positionBuffer = stack.callocFloat(positions.size)
                positionBuffer.put(positions)
                positionBuffer.flip()

                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, positionVBO.id)
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, positionBuffer, GL15.GL_STATIC_DRAW)
                GL20.glEnableVertexAttribArray(positionVBO.layoutNum)
                // Stride 0 and offset 0 describe tightly packed floats, size components per
                // vertex.
                GL20.glVertexAttribPointer(positionVBO.index, positionVBO.size, GL11.GL_FLOAT, false, 0, 0L)
            }

            //setup indices
            MemoryStack.stackPush().use { stack ->
                val indicesVBO = vao.attachVBO(VBOType.Index, VBO())
                val indicesBuffer = stack.callocInt(indices.size)
                indicesBuffer.put(indices)
                indicesBuffer.flip()

                // The element-array binding is stored in the VAO, so it must be made while the VAO
                // is bound.
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indicesVBO.id)
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer, GL15.GL_STATIC_DRAW)
            }
        }

        // Only the array buffer is unbound. The attribute pointer already holds it, while
        // unbinding the element buffer here would detach it from the VAO.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0)
        GL30.glBindVertexArray(0)


        engine.music.addSync(object : com.mygdx.game.Syncable {
            override fun sync() {
                println("sync!")

                // The safe call skips the light update when networkLights is null.
                engine.networkLights?.setLight(23, 255, 255, 0)
            }
        }, "FF02")
    }

    override fun update(delta: Float) {

    }

    override fun render() {
        GL11.glEnable(GL11.GL_DEPTH_TEST)
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)

        shader.use {
            shader.setUniform("col", org.joml.Vector4f(1f, 0f, 1f, 1f))
            shader.setUniform("projectionMatrix", projectionMatrix)
            shader.setUniform("worldMatrix", worldMatrix)

            //draw the mesh
            vao.use {
                // Draws indices.size, which is 3, unsigned ints starting at offset 0 of the
                // element buffer bound to the VAO.
                GL11.glDrawElements(GL11.GL_TRIANGLES, indices.size, GL11.GL_UNSIGNED_INT, 0L)
            }
        }
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun resize(width: Int, height: Int) {

    }

    override fun create() {
    }

    override fun dispose() {
        // Runs the base scene cleanup, then frees this scene's VAO.
        super.dispose()
        vao.dispose()
    }
}
