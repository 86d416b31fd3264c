/*
 * Draws point sprites textured with a leaf image, scattered in a ring around the origin. The
 * vertex data is generated once, nine floats per point, and uploaded into a VAO in init. The
 * positions and shader properties are declared above init, so they are initialized before init
 * reads them. Each frame, update derives a shader time from the engine clock. Render then clears
 * the target, binds the starfield shader, texture and uniforms, and draws every point in one call.
 */
package com.elvodor

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Disposable
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.ShaderProgram
import com.garbenor.Utils
import com.garbenor.use
import org.joml.Matrix4f
import org.joml.Vector2f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL40
import org.lwjgl.system.MemoryStack

class Leafs(val engine: GameEngine) : Disposable {

    private var time = 0f

    private var vao: BaseScene.VAO
    val numcomps = 9
    val numStars = 200
    /**
     * Each point's record holds x and y on the ring, z in 0..100 and a 1 at indexes 0..3, then 1,
     * random 0.5..1, random 0.5..1 and 1 at indexes 4..7, and a rotation angle at index 8, so 200
     * points give 1800 floats.
     */
    val positions: FloatArray = {
        val numfloats = numStars * numcomps
        val floatArray = FloatArray(numfloats)
        val r = 80f
        for (i in 0 until numfloats step numcomps) {
            // place each leaf on a ring around the origin
            val mag = MathUtils.random(30f, 100f)
            // A radius in 30..100 and a uniform angle fill an annulus, e.g. mag 50 at angle PI/2
            // gives (0, 50).
            val angle = MathUtils.random(MathUtils.PI2)
            val s = MathUtils.sin(angle)
            val c = MathUtils.cos(angle)
            val xx = c * mag
            val yy = s * mag

            floatArray[i] = xx
            floatArray[i + 1] = yy
            floatArray[i + 2] = MathUtils.random(100f)
            floatArray[i + 3] = 1f
            floatArray[i + 4] = 1f
            floatArray[i + 5] = MathUtils.random(0.5f, 1f)
            floatArray[i + 6] = MathUtils.random(0.5f, 1f)
            floatArray[i + 7] = 1f
            floatArray[i + 8] = MathUtils.random(0f, MathUtils.PI2) // rot
        }
        floatArray
    }()

    fun update(delta: Float) {
        // Time comes from the engine clock instead of summing delta, so it tracks total running
        // time, e.g. 10 seconds gives 2.
        time = engine.runningTime * 0.2f
    }

    fun render(projectionMatrix: Matrix4f) {
        //// RENDER
        GL11.glEnable(GL11.GL_DEPTH_TEST)

        // Clears colour buffer 0 to transparent black and depth to 1, the far value, using stack
        // buffers that are freed when the block ends.
        MemoryStack.stackPush().use { stack ->
            val c = stack.callocFloat(4)
            c.put(0.0f) // r
            c.put(0.0f) // g
            c.put(0.0f) // b
            c.put(0.0f) // alpha
            c.flip()
            val d = stack.callocFloat(1)
            d.put(1f)
            d.flip()

            GL40.glClearBufferfv(GL40.GL_COLOR, 0, c)
            GL40.glClearBufferfv(GL40.GL_DEPTH, 0, d)
        }

        /// Star part
        GL40.glEnable(GL40.GL_PROGRAM_POINT_SIZE)
        // Program point size, enabled just above, lets the vertex shader choose each sprite's
        // size.
        GL40.glEnable(GL40.GL_BLEND)
        // With additive blending each point adds its colour scaled by its alpha, so overlapping
        // sprites brighten instead of hiding each other.
        GL40.glBlendFunc(GL40.GL_SRC_ALPHA, GL40.GL_ONE)

        shader.use {
            val texture = Demo.assetManager.get<Texture>("examples/leaf2.png")

            it.setUniform("screenSize", Vector2f(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat()))

            it.bindGLTexture("starTexture", texture, 0)

            it.setUniform("projectionMatrix", projectionMatrix)
            it.setUniform("time", time)

            vao.use {
                GL40.glDrawArrays(GL40.GL_POINTS, 0, numStars)
            }
        }

        // Only blending is switched off again, so depth test and program point size stay enabled
        // for whatever draws next.
        GL40.glDisable(GL40.GL_BLEND)
    }

    override fun dispose() {
        // Frees only the VAO, because the shader and texture come from Demo's shared lookups.
        vao.dispose()
    }

    private var shader: ShaderProgram = Demo.getShader("starfield")

    init {

        vao = BaseScene.VAO()
        vao.use {
            // Describes three attributes inside each nine-float record: locations 0, 1 and 2,
            // sizes 4, 4 and 1, with offsets 0, 4 and 8 passed as given.
            Utils.createInterleaved(
                numcomps,
                vao,
                positions,
                null,
                Utils.VertexAttribute(0, 0, 4, 0L),
                Utils.VertexAttribute(1, 1, 4, 4L),
                Utils.VertexAttribute(2, 2, 1, 8L)

            )
        }
    }
}
