/*
 * Draws one textured diamond mesh that moves toward and away from a fixed camera while it spins.
 * The constructor builds the projection and view matrices once and loads the mesh. Update
 * recomputes position and rotation directly from the engine's running time, so the motion depends
 * only on elapsed time. Render uploads the separate matrices and their product, then draws the
 * mesh's indices.
 */
package com.elvodor

import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.MeshObject
import com.garbenor.ShaderProgram
import com.garbenor.StaticMeshesLoader

import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.glClear
import org.lwjgl.opengl.GL11.glClearColor
import org.lwjgl.opengl.GL11.glDrawElements
import org.lwjgl.opengl.GL11.glEnable
import org.lwjgl.opengl.GL30.glBindVertexArray

class Example2(override val engine: GameEngine) : BaseScene() {

    private var shader: ShaderProgram
    private val camPos = Vector3f(0f, 0f, -1f)
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f
    var meshObject: MeshObject


    init {

        shader = Demo.getShader("model")
        // Aspect ratio comes from the viewport's world size, for example 16 / 9 ≈ 1.78.
        val aspectRatio = engine.viewport.worldWidth / engine.viewport.worldHeight
        val fov = Math.toRadians(75.0).toFloat()
        projectionMatrix = Matrix4f().perspective(
            fov,
            aspectRatio,
            .01f,
            100f
        )
        worldMatrix = Matrix4f().lookAt(
            camPos,
            Vector3f(0f, 0f, 0f),
            Vector3f(0f, 1f, 0f)
        )

        val mesh = StaticMeshesLoader.load(
            "examples/models/diamond/diamond.obj",
            "examples/models/diamond",
            vboMode = StaticMeshesLoader.VBOMode.Interleaved
        ).first()!!

        meshObject = MeshObject(mesh)

    }


    override fun reset() {

    }

    override fun update(delta: Float) {
        val d = 2

        val stopFront = 1.5f
        val speed = 3.2f

        // Depth ranges from 1.5 at sin = -1 to 2 + 2 + 1.5 = 5.5 at sin = 1, with a period of 2π /
        // 3.2 ≈ 1.96 seconds.
        meshObject.position.z = MathUtils.sin(engine.runningTime *  speed) * d + d + stopFront

        // The angle equals the running time in radians, so the mesh turns one radian per second
        // about the (1, 0, 1) axis.
        meshObject.rotation = AxisAngle4f(engine.runningTime, 1f, 0f, 1f).let {
            Quaternionf(it)
        }


    }

    override fun render() {
        glEnable(GL11.GL_DEPTH_TEST)

        glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)

        // The colour set here takes effect at the next glClear, which is the following frame's
        // clear.
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

        shader.bind()

        meshObject.mesh.material?.texture?.bind(0)


        shader.setUniform("projectionMatrix", projectionMatrix)
        shader.setUniform("worldMatrix", worldMatrix)
        shader.setUniform("modelMatrix", meshObject.model())

        // The product is projection × view × model, so vertices are transformed by the model
        // matrix first.
        val MVP = Matrix4f().identity().mul(projectionMatrix).mul(worldMatrix).mul(meshObject.model())

        shader.setUniform("MVP", MVP)
        val meshVao = meshObject.mesh.vao

        meshVao.bind()

        glDrawElements(GL_TRIANGLES, meshObject.mesh.vertexCount, GL_UNSIGNED_INT, 0)


        meshVao.unbind()
        glBindVertexArray(0)

        shader.unbind()
    }

    override fun keyUp(keycode: Int): Boolean {
         // Every key release is reported as handled.
         return true
    }

    override fun dispose() {
        super.dispose()
        meshObject.dispose()
    }
}
