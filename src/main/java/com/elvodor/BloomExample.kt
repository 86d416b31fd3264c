/*
 * Draws a rotating textured diamond and a spinning, pulsing triangle, then applies bloom to the
 * result. The constructor loads shaders, uploads the triangle's geometry into a VAO, loads the
 * mesh and creates five offscreen framebuffers. Update moves both objects and drives a scale pulse
 * from a LerpService, which a music sync callback restarts with a random color. Render draws the
 * scene into plain, extracts bright areas into bloomExtract, blurs them back and forth between two
 * quarter-size framebuffers, then combines scene and blur onto the default framebuffer.
 */
package com.elvodor

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.Framebuffer
import com.garbenor.GameEngine
import com.garbenor.LerpService
import com.garbenor.MeshObject
import com.garbenor.RenderableFramebuffer
import com.garbenor.ShaderProgram
import com.garbenor.StaticMeshesLoader
import com.garbenor.VBO
import com.garbenor.VBOType
import com.garbenor.bloomHorizontal
import com.garbenor.bloomVertical
import com.mygdx.game.Syncable

import kotlin.math.abs

import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_CULL_FACE
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.glClear
import org.lwjgl.opengl.GL11.glClearColor
import org.lwjgl.opengl.GL11.glDisable
import org.lwjgl.opengl.GL11.glDrawElements
import org.lwjgl.opengl.GL11.glEnable
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.opengl.GL30.GL_FRAMEBUFFER
import org.lwjgl.opengl.GL30.glBindFramebuffer
import org.lwjgl.opengl.GL30.glBindVertexArray
import org.lwjgl.system.MemoryStack

class BloomExample(override val engine: GameEngine) : BaseScene() {

    /**
     * Ping-pong pair for the blur; each pass reads the other entry's texture and writes into the
     * one indexed by the current direction.
     */
    private var blurFramebuffers: Array<RenderableFramebuffer>
    private var bloomExtract: RenderableFramebuffer
    private var modelShader: ShaderProgram
    private var meshObject: MeshObject
    private var hdr: RenderableFramebuffer
    private var plain: RenderableFramebuffer
    private var vao: VAO

    /**
     * Shared between the sync callback, which restarts it, and update, which advances it and turns
     * its output into the triangle's scale.
     */
    var lerp = LerpService(Interpolation.exp5, .5f)

    private var triangle: Entity
    private var shader: ShaderProgram
    private val camPos = Vector3f(0f, 0f, -3f)
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f

    var triangleColor = Vector4f(1f)

    // CPU representation of the vertex data
    val positions = floatArrayOf(
        -0.5f, 0.5f, 0f,
        -0.5f, -0.5f, 0f,
        0.5f, -0.5f, 0f

    )

    /**
     * Its size, 3, is the index count handed to glDrawElements in renderTriangle.
     */
    val indices = intArrayOf(0, 1, 2)

    init {

        Demo.addShader("movingTriangle",
            "examples/movingTriangle/movingTriangle.vs",
            "examples/movingTriangle/movingTriangle.fs"
        )

        shader = Demo.getShader("movingTriangle")

        modelShader = Demo.getShader("model")
        // 75 degrees in radians, about 1.309, with near and far planes at 0.01 and 100.
        val fov = Math.toRadians(75.0).toFloat()
        projectionMatrix = Matrix4f().perspective(
            fov,
            engine.aspectRatio(),
            .01f,
            100f
        )
        worldMatrix = Matrix4f().lookAt(
            camPos,
            Vector3f(0f),
            Vector3f(0f, 1f, 0f)
        )

        //Gen and bind
        vao = VAO()
        // The VAO stays bound while both buffers are set up, so it records the attribute pointer
        // and the element buffer binding.
        vao.bind()

        //Positions
        MemoryStack.stackPush().use {

            val vbo = vao.attachVBO(VBOType.Position, VBO(0,0,3))
            // Memory comes from the thread's MemoryStack and is released when the use block exits;
            // flip sets the limit so glBufferData reads exactly positions.size floats.
            val buffer = it.callocFloat(positions.size)
            buffer.put(positions).flip()

            glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(vbo.layoutNum)
            glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)

        }

        //Indices
        MemoryStack.stackPush().use {

            val vbo = vao.attachVBO(VBOType.Index, VBO())
            val buffer = it.callocInt(indices.size)
            buffer.put(indices).flip()

            // The element buffer binding is stored in the bound VAO, which is why only
            // GL_ARRAY_BUFFER is unbound before the VAO is released.
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
        }


        //Unbind all
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindVertexArray(0)

        // Unbind the VAO after the VBO's are unbound
        vao.unbind()

        triangle = Entity()

        engine.music.addSync(
            object : Syncable{
                // Runs on the "FF01" sync point: it picks a random RGB color, leaves alpha at 1,
                // and restarts the 0.5 second pulse.
                override fun sync() {
                    println("sync!")

                    triangleColor.x = MathUtils.random(1f)
                    triangleColor.y = MathUtils.random(1f)
                    triangleColor.z = MathUtils.random(1f)

                    lerp.reset()
                    lerp.lengthInSeconds = .5f
                }
            },
            "FF01"
        )

        hdr = RenderableFramebuffer(
            engine,
            engine.virtualWidth(),
            engine.virtualHeight(),
            Framebuffer.hdrSingleFBOTexture,
            Demo.getShader("hdr")
        )

        plain = RenderableFramebuffer(
            engine,
            engine.virtualWidth(),
            engine.virtualHeight(),
            Framebuffer.hdrSingleFBOTexture,
            Demo.getShader("screenPlain")
        )

        // Blur targets are a quarter of the virtual size in each direction, so 1920x1080 gives
        // 480x270, which makes the 15 blur passes cheaper.
        val blurWidth = engine.virtualWidth() / 4
        val blurHeight = engine.virtualHeight() / 4

        bloomExtract = RenderableFramebuffer(
            engine,
            engine.virtualWidth(),
            engine.virtualHeight(),
            Framebuffer.hdrSingleFBOTexture,
            Demo.getShader("extractBright")
        )

        val bloomBlurHor = RenderableFramebuffer(
            engine,
            blurWidth,
            blurHeight,
            Framebuffer.pingpongBlurFBOTexture,
            Demo.getShader("bloomBlur")
        )

        val bloomBlurVert = RenderableFramebuffer(
            engine,
            blurWidth,
            blurHeight,
            Framebuffer.pingpongBlurFBOTexture,
            Demo.getShader("bloomBlur")
        )

        blurFramebuffers = arrayOf(bloomBlurHor, bloomBlurVert)

        // first() throws if the loader returns no meshes, and !! throws if that first entry is
        // null.
        val mesh = StaticMeshesLoader.load(
            "examples/models/diamond/diamond.obj",
            "examples/models/diamond",
            vboMode = StaticMeshesLoader.VBOMode.Interleaved
        ).first()!!

        meshObject = MeshObject(mesh)

    }

    override fun reset() {
        lerp.reset()
    }

    override fun update(delta: Float) {
        meshObject.position.x = MathUtils.sin(engine.runningTime)
        // Rotation builds up over frames, scaled by delta, so the spin speed does not depend on
        // frame rate.
        meshObject.rotation = meshObject.rotation.rotate(delta * .4f, delta * 0.2f, delta * 0.5f)

        triangle.rotation = triangle.rotation.rotate(delta * .7f, delta * 1.0f, delta * .4f)
        triangle.position.x = MathUtils.cos(engine.runningTime) * 2f
        triangle.position.y = MathUtils.sin(engine.runningTime * 3) * 1.2f

        // Parabola that is 0 at x = 0 and x = 1 and peaks at 0.25 for x = 0.5, so the pulse starts
        // and ends at scale 1.
        val ev1 = {x: Float ->
            -x*x + x
        }

        val height = 2.2f

        lerp.update(delta)

        // With height 2.2, the peak is a y scale of 1 + 0.25 * 2.2 = 1.55 and an x scale of 1 +
        // 0.25 * 2.2 * 1.5 = 1.825; once the lerp finishes, the last scale stays in place until
        // the next sync.
        if(!lerp.isFinished){
            triangle.scale.y = 1 + ev1(lerp.apply()) * height
            triangle.scale.x = 1 + ev1(lerp.apply()) * height * 1.5f
        }


    }

    fun renderTriangle(){

        shader.bind()
        shader.setUniform("col", triangleColor)
        shader.setUniform("projectionMatrix", projectionMatrix)
        shader.setUniform("worldMatrix", worldMatrix)
        shader.setUniform("modelMatrix", triangle.model())

        vao.bind()
        glDrawElements(GL_TRIANGLES, indices.size, GL_UNSIGNED_INT, 0)
        vao.unbind()

        shader.unbind()

    }


    fun renderModel(){
        modelShader.bind()

        // The texture goes to unit 0 only if the mesh has a material with a texture; otherwise the
        // draw runs with whatever is already bound there.
        meshObject.mesh.material?.texture?.bind(0)

        modelShader.setUniform("projectionMatrix", projectionMatrix)
        modelShader.setUniform("worldMatrix", worldMatrix)
        modelShader.setUniform("modelMatrix", meshObject.model())

        val meshVao = meshObject.mesh.vao

        meshVao.bind()
        // vertexCount is used as the index count for the draw.
        glDrawElements(GL_TRIANGLES, meshObject.mesh.vertexCount, GL_UNSIGNED_INT, 0)

        meshVao.unbind()
        glBindVertexArray(0)
        modelShader.unbind()
    }

    override fun render() {
        // Culling is turned off so the triangle stays visible from both sides while it rotates.
        glEnable(GL11.GL_DEPTH_TEST)
        glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)

        glDisable(GL_CULL_FACE)

        /** Create the hdr scene **/

        plain.begin()

        glClearColor(0f, 0f, 0f, 1.0f)
        glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)

        renderModel()
        renderTriangle()

        plain.end()


        bloomExtract.begin()

        glClearColor(0f, 0f, 0f, 1.0f)
        glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)


        bloomExtract.shader.bind()
        // The scene colour from plain is sampled on unit 0 by the brightness-extraction shader.
        bloomExtract.shader.bindGLTexture("texture0", 0, plain.attachmentTexture(Framebuffer.FBOTexture.DEFAULT))
        bloomExtract.quad.render()
        bloomExtract.shader.unbind()



        bloomExtract.end()

        val bloomBlurShader = Demo.getShader("bloomBlur")


        bloomBlurShader.bind()

        val amount = 15

        var horizontal = bloomHorizontal
        var firstIteration = true

        // Both blur targets share one size, so one viewport setting covers every pass.
        blurFramebuffers[horizontal].setFrameBufferViewport()
        // Passes alternate direction starting with bloomHorizontal, so with 15 passes the even
        // ones, 0 through 14, are horizontal and the last pass writes to
        // blurFramebuffers[bloomHorizontal].
        for (i in 0 until amount) {
            blurFramebuffers[horizontal].bind()

            if(firstIteration) {
                bloomBlurShader.bindGLTexture("image", 0, bloomExtract.attachmentTexture())
            }
            else {
                // For indices 0 and 1, abs(horizontal - 1) selects the other framebuffer, so each
                // pass blurs the previous pass's output.
                bloomBlurShader.bindGLTexture("image", 0, blurFramebuffers[abs(horizontal - 1)].attachmentTexture())
            }

            bloomBlurShader.setUniform("horizontal", horizontal)

            engine.screenQuad.render()

            horizontal = if (horizontal == bloomHorizontal) bloomVertical else bloomHorizontal

            if(firstIteration)
                firstIteration = false

        }


        //Bind default framebuffer
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        //Reset viewport
        engine.viewport.apply()

        // The viewport was reset to the screen above because the blur passes left it at quarter
        // size.
        bloomBlurShader.unbind()


        val combineShader = Demo.getShader("bloomCombine")

        combineShader.bind()
        combineShader.bindGLTexture("scene", 0, plain.attachmentTexture() )
        // The scene goes on unit 0 and the blurred bright areas on unit 1, merged at exposure 1 on
        // the default framebuffer.
        combineShader.bindGLTexture("bloomBlur", 1, blurFramebuffers[1].attachmentTexture())
        combineShader.setUniform("exposure", 1f)
        engine.screenQuad.render()
        combineShader.unbind()


    }

    override fun pause() {
    }

    override fun resume() {

    }

    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
    }

    override fun create() {
    }

    override fun dispose() {
        super.dispose()

        // Every framebuffer and GL object created in the constructor is released here, including
        // the triangle VAO.
        blurFramebuffers.forEach { it.dispose() }
        bloomExtract.dispose()
        plain.dispose()
        hdr.dispose()
        meshObject.dispose()
        vao.dispose()

    }


}
