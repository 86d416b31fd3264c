/*
 * A scene that draws one triangle moving along a fixed path, spinning, and briefly stretching
 * whenever the music fires the "FF01" sync. The constructor registers and fetches the shader,
 * builds fixed projection and view matrices, uploads vertex and index buffers into a VAO, and
 * subscribes a sync callback. The callback and update share triangleColor and lerp: the callback
 * picks a new colour and restarts the lerp, and update advances it and turns its value into scale.
 * Render then sends the colour and the triangle's model matrix to the shader each frame.
 */
package com.elvodor

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.GameEngine
import com.garbenor.LerpService
import com.garbenor.ShaderProgram
import com.garbenor.VBO
import com.garbenor.VBOType
import com.garbenor.use
import com.mygdx.game.Syncable
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.system.MemoryStack

class MovingTriangleExample(override val engine: GameEngine) : BaseScene() {

    var lerp = LerpService(Interpolation.exp5, 0.5f)
    private var vao: VAO

    private var triangle: Entity
    private var shader: ShaderProgram
    /**
     * The camera sits three units along -z, looking at the origin, where the triangle's path is
     * centred.
     */
    private val camPos = Vector3f(0f, 0f, -3f)

    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f
    /**
     * Starts as opaque white, and the sync callback changes only x, y and z, so alpha stays 1.
     */
    var triangleColor = Vector4f(1f)

    val positions: FloatArray = floatArrayOf(
            -0.5f,  0.5f, 0f,
            -0.5f, -0.5f, 0f,
            0.5f, -0.5f, 0f,
        )

        // default indices setup
        val indices: IntArray = intArrayOf(0, 1, 2)

    init {
        Demo.addShader(
            "movingTriangle",
            "examples/movingTriangle/movingTriangle.vs",
            "examples/movingTriangle/movingTriangle.fs"
        )

        shader = Demo.getShader("movingTriangle")

        val fov = Math.toRadians(75.0).toFloat()

        // Uses a 75 degree vertical field of view with near 0.01 and far 100, and reads the aspect
        // ratio only here, since resize never rebuilds the matrix.
        this.projectionMatrix = Matrix4f().perspective(
            fov, engine.aspectRatio(), 0.01f, 100f
        )

        // This is a view matrix built by lookAt, sent to the shader separately from the model
        // matrix.
        this.worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))


        this.vao = VAO()
        vao.use {
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))
                val buffer = stack.callocFloat(positions.size)
                buffer.put(positions).flip()
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.id)
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW)
                // The attribute is enabled and pointed while the VAO is bound, so the VAO records
                // this buffer and layout.
                GL20.glEnableVertexAttribArray(vbo.layoutNum)
                GL20.glVertexAttribPointer(vbo.index, vbo.size, GL11.GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Index, VBO())
                val buffer = stack.callocInt(indices.size)
                buffer.put(indices).flip()
                // The element array binding is stored in the VAO itself and must stay bound, while
                // the array buffer can be unbound afterwards because the attribute pointer already
                // captured it.
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, vbo.id)
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW)
            }
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0)
            GL30.glBindVertexArray(0)
        }

        triangle = Entity()

        engine.music.addSync(object : Syncable {
            // Runs on each FF01 marker: it picks random RGB values in 0..1 and restarts the lerp
            // over half a second, which update turns into a stretch.
            override fun sync() {
                println("sync!")
                triangleColor.x = MathUtils.random(1f)
                triangleColor.y = MathUtils.random(1f)
                triangleColor.z = MathUtils.random(1f)
                lerp.reset()
                lerp.lengthInSeconds = 0.5f
            }

        }, "FF01")

    }

    override fun reset() {
        lerp.reset()
    }

    override fun resize(width: Int, height: Int) {

    }

    override fun create() {

    }

    override fun update(delta: Float) {
        // The spin increments scale with delta, so the rotation rate doesn't depend on frame rate,
        // turning the three axes in a 0.7 : 1 : 0.4 ratio.
        triangle.rotation =
            triangle.rotation.rotate(delta * 0.7f, delta, delta * 0.4f)

        // x = 2 cos t and y = 1.2 sin 3t trace a closed curve within ±2 by ±1.2 that repeats every
        // 2π seconds of running time.
        triangle.position.x = MathUtils.cos(engine.runningTime) * 2f
        triangle.position.y = MathUtils.sin(engine.runningTime * 3) * 1.2f


        // x − x² is 0 at 0 and 1 and peaks at 0.25 when x is 0.5, giving a bump that falls back to
        // zero.
        fun ev1(x: Float): Float {
            return -x*x+x
        }


        val height = 2.2f

        lerp.update(delta)
        if (!lerp.isFinished) {
            // At the peak the y scale is 1 + 0.25 × 2.2 = 1.55 and the x scale is 1 + 0.25 × 3.3 =
            // 1.825. Once the lerp finishes, scale is no longer written and keeps its last value.
            triangle.scale.y = 1 +ev1(lerp.apply()) * height
            triangle.scale.x = 1 +ev1(lerp.apply()) * height * 1.5f
        }
        

    }


    override fun pause() {

    }

    override fun render() {

        GL11.glEnable(GL11.GL_DEPTH_TEST)
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
        // Culling is off so both faces of the spinning triangle stay visible.
        GL11.glDisable(GL11.GL_CULL_FACE)

        shader.use {
            shader.setUniform("col", triangleColor)
            shader.setUniform("projectionMatrix", projectionMatrix)
            shader.setUniform("worldMatrix", worldMatrix)
            shader.setUniform("modelMatrix", triangle.model())
            vao.use {
                // Draws the three unsigned-int indices from the element buffer that the VAO
                // recorded.
                GL11.glDrawElements(
                    GL11.GL_TRIANGLES,
                    indices.size, GL11.GL_UNSIGNED_INT, 0L
                )
            }
        }

    }

    override fun resume() {

    }
}
