/*
 * Draws ten spinning copies of a diamond mesh with weighted blended order-independent
 * transparency, then composites the result onto the screen. Each frame, rend first draws every
 * copy into an offscreen framebuffer with two rectangle-texture attachments: one sums the colours
 * and one multiplies the revealage. A full-screen quad then combines the two textures onto the
 * default framebuffer. The texture and framebuffer ids are shared state that createFramebuffers
 * replaces on each call, so it must run before rend; create, onEnter and resize all call it.
 */
package com.other

import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.MeshObject
import com.garbenor.ScreenQuad
import com.garbenor.StaticMeshesLoader
import com.garbenor.Utils

import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL31
import org.lwjgl.opengl.GL40C
import org.lwjgl.opengl.GL43
import org.lwjgl.system.MemoryStack

class WBOIT(override val engine: GameEngine): BaseScene() {

    private var globalAngle = 0.0f
    /**
     * Kept in [0, 1] by update, and used only inside the per-copy alpha in rend.
     */
    private var opacity = 0.9f
    private var depthScale = 1.0f

    private lateinit var screenQuad: ScreenQuad
    private lateinit var meshObject: MeshObject

    private var accumulationTexture2 = 0
    private var accumulationTexture1 = 0
    private var accumulationFBO = 0

    private val camPos = Vector3f(0f,0f,-3f)
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f
    private var orthographicProjection: Matrix4f

    init {
        val fov = Math.toRadians(75.0).toFloat()
        val cameraDepth = 10f
        // Near plane 0.01 and far plane 10, with the aspect ratio taken once at construction.
        projectionMatrix = Matrix4f().perspective(fov,engine.aspectRatio(), 0.01f, cameraDepth)
        // Spans minus aspect to plus aspect horizontally and minus one to one vertically, matching
        // the screen quad.
        orthographicProjection = Matrix4f().ortho(-1f*(engine.aspectRatio()), engine.aspectRatio(), -1f, 1f, 0.1f, cameraDepth)
        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f,1f,0f))
    }

    override fun onEnter(from: BaseScene) {
        super.onEnter(from)
        createFramebuffers(engine.viewport.screenWidth, engine.viewport.screenHeight)
    }

    override fun create() {
        createFramebuffers(engine.viewport.screenWidth, engine.viewport.screenHeight)
        val mesh = StaticMeshesLoader.load("examples/models/diamond/diamond.obj", "examples/models/diamond",
            vboMode = StaticMeshesLoader.VBOMode.Interleaved).first()!!
        meshObject = MeshObject(mesh)
        screenQuad = ScreenQuad()
    }

    // Accumulation (RGBA) and revealage (R) targets for weighted blended order-independent transparency
    fun createFramebuffers(width: Int, height: Int) {
        // The previous targets are released first; GL ignores the zero ids of the first call.
        GL31.glDeleteFramebuffers(accumulationFBO)
        GL11.glDeleteTextures(accumulationTexture1)
        GL11.glDeleteTextures(accumulationTexture2)

        MemoryStack.stackPush().use { stack ->
            val t1 =  stack.callocInt(1)
            GL11.glGenTextures(t1)
            val t2 =  stack.callocInt(1)
            GL11.glGenTextures(t2)
            accumulationTexture1 = t1.get()
            accumulationTexture2 = t2.get()
        }

        GL43.glBindTexture(GL43.GL_TEXTURE_RECTANGLE, accumulationTexture1)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_S, GL31.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_T, GL31.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MIN_FILTER, GL31.GL_NEAREST)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MAG_FILTER, GL31.GL_NEAREST)
        // A half-float format lets additive blending keep sums above 1; the zero pointer allocates
        // storage without uploading data.
        GL31.glTexImage2D(GL43.GL_TEXTURE_RECTANGLE, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L)

        GL43.glBindTexture(GL43.GL_TEXTURE_RECTANGLE, accumulationTexture2)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_S, GL31.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_T, GL31.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MIN_FILTER, GL31.GL_NEAREST)
        GL31.glTexParameteri(GL43.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MAG_FILTER, GL31.GL_NEAREST)
        // A single 8-bit channel is enough, since the revealage product stays within [0, 1].
        GL31.glTexImage2D(GL43.GL_TEXTURE_RECTANGLE, 0, GL30.GL_R8, width, height, 0, GL11.GL_RED, GL11.GL_FLOAT, 0L)

        MemoryStack.stackPush().use { stack ->
            val fbo =  stack.callocInt(1)
            GL31.glGenFramebuffers(fbo)
            accumulationFBO = fbo.get()
        }
        GL31.glBindFramebuffer(GL31.GL_FRAMEBUFFER, accumulationFBO)
        GL31.glFramebufferTexture2D(GL31.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL43.GL_TEXTURE_RECTANGLE, accumulationTexture1, 0)
        GL31.glFramebufferTexture2D(GL31.GL_FRAMEBUFFER,  GL30.GL_COLOR_ATTACHMENT1, GL43.GL_TEXTURE_RECTANGLE, accumulationTexture2, 0)

        // Only a complete framebuffer prints anything; an incomplete one gives no message.
        if(GL31.glCheckFramebufferStatus(GL31.GL_FRAMEBUFFER) == GL31.GL_FRAMEBUFFER_COMPLETE){
            println("success!")
        }

        // Unbinding sends later draws back to the default framebuffer until rend binds this one
        // again.
        GL31.glBindFramebuffer(GL31.GL_FRAMEBUFFER, 0)

    }

    fun rend() {
        // With depth testing off, every copy reaches both targets whatever the draw order.
        GL31.glDisable(GL31.GL_DEPTH_TEST)
        GL31.glBindFramebuffer(GL31.GL_FRAMEBUFFER, accumulationFBO)

        val drawBuffers: IntArray = intArrayOf(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1)
        MemoryStack.stackPush().use { stack ->
            val ats =  stack.callocInt(2)
            ats.put(drawBuffers).flip()
            // Both attachments must be active draw buffers so the shader's two outputs land in the
            // two textures.
            GL20.glDrawBuffers(ats)
        }

        // Reading the error flag clears any error left pending by earlier calls.
        GL11.glGetError()
        MemoryStack.stackPush().use { stack ->
            val clearColor0 = floatArrayOf(0f, 0f, 0f, 0f)
            val clearColor1 = floatArrayOf(1f, 1f, 1f, 1f)
            val ats = stack.callocFloat(4)
            val ats1 = stack.callocFloat(4)
            ats.put(clearColor0).flip()
            ats1.put(clearColor1).flip()
            // Accumulation starts at zero and revealage at one, which is the starting value of the
            // product.
            GL31.glClearBufferfv(GL31.GL_COLOR, 0, ats)
            GL31.glClearBufferfv(GL31.GL_COLOR, 1, ats1)
        }

        GL11.glEnable(GL11.GL_BLEND)
        GL31.glBlendEquation(GL14.GL_FUNC_ADD)
        // Attachment 0 adds each fragment to the stored sum.
        GL40C.glBlendFunci(0, GL11.GL_ONE, GL11.GL_ONE)
        // Attachment 1 multiplies the stored value by one minus the source colour, so two
        // fragments of 0.5 leave 1 × 0.5 × 0.5 = 0.25.
        GL40C.glBlendFunci(1, GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR)

        val passes = 10

        for (i in 1..passes){
            val shader = Demo.getShader("wboit_blend")
            shader.bind()

            val dscale = 1f
            // The alpha rises with the copy index: with opacity 0.9, copy 1 gets 1.9 / 10 = 0.19
            // and copy 10 gets 10.9 / 10 = 1.09.
            shader.setUniform("uAlpha", (opacity + i) / passes.toFloat())
            shader.setUniform("uDepthScale", dscale)

            // Copies are spaced at z = 1.5, 3.0, … 15.0, replacing the position set in update.
            meshObject.position.z = i * 1.5f
            globalAngle = (engine.runningTime)
            // The angle is running time × (i + 1), so the copies spin at 2 to 11 times the base
            // rate.
            meshObject.rotation = Quaternionf(AxisAngle4f(globalAngle * (i + 1), 1f, 0f, 1f))

            shader.setUniform("uModelViewMatrix", Utils.MVP(projectionMatrix, worldMatrix, meshObject.model()))

            val rotmat = Quaternionf()
            // The normal matrix comes from the camera rotation alone, without the model's
            // rotation.
            worldMatrix.getNormalizedRotation(rotmat)
            val matmat = Matrix4f()
            rotmat.get(matmat)
            shader.setUniform("uNormalMatrix", matmat)

            val vao = meshObject.mesh.vao
            vao.bind()

            // The texture is bound to unit 0 only when the mesh has both a material and a texture.
            meshObject.mesh.material?.texture?.bind(0)

            GL11.glDrawElements(GL11.GL_TRIANGLES, meshObject.mesh.vertexCount, GL11.GL_UNSIGNED_INT, 0L)

            vao.unbind()

            shader.unbind()
        }
        GL31.glDisable(GL31.GL_BLEND)

        GL31.glBindFramebuffer(GL31.GL_FRAMEBUFFER, 0)
        // This restores the back buffer as the draw target after the two-attachment setup.
        GL31.glDrawBuffer(GL11.GL_BACK)


        val shader = Demo.getShader("wboit_combine")
        shader.bind()
        shader.setUniform("uBackgroundColor", Vector3f(0f))

        // Units 0 and 1 carry accumulation and revealage for the combine shader.
        shader.bindGLTextureRect("ColorTex0", 0, accumulationTexture1)
        shader.bindGLTextureRect("ColorTex1", 1, accumulationTexture2)

        // No model matrix is passed, so the quad is placed by the orthographic projection and the
        // camera only.
        shader.setUniform("uModelViewMatrix", Utils.MVP(orthographicProjection,
            worldMatrix))
        screenQuad.render()
        shader.unbind()
        // Depth testing is turned back on, as render expects it enabled.
        GL31.glEnable(GL31.GL_DEPTH_TEST)
    }

    override fun reset() {

    }

    override fun update(delta: Float) {
        val d = 2
        val stopFront = 1.5f

        // Ranges over 2 ± 2 + 1.5, which is [1.5, 5.5], though rend sets z again for each copy
        // before drawing.
        meshObject.position.z = MathUtils.sin(engine.runningTime * 3.2f)  * d + d + stopFront

        // (sin + 1) × 0.5 maps [-1, 1] onto [0, 1].
        depthScale = ((MathUtils.sin(engine.runningTime)) + 1f) * 0.5f

        // A slower sine, at 0.7 × time, keeps the opacity in [0, 1].
        opacity = ((MathUtils.sin(engine.runningTime * 0.7f)) + 1f) * 0.5f
    }

    override fun render() {
        GL11.glEnable(GL11.GL_DEPTH_TEST)
        // The default framebuffer is cleared here, before rend composites onto it.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)

        rend()
    }

    override fun dispose() {
        super.dispose()

        // Releases the offscreen targets created in the most recent createFramebuffers call.
        GL31.glDeleteFramebuffers(accumulationFBO)

        GL11.glDeleteTextures(accumulationTexture1)
        GL11.glDeleteTextures(accumulationTexture2)

        screenQuad.dispose()
        meshObject.dispose()
    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun resize(width: Int, height: Int) {
        // New textures and a new framebuffer replace the old ones so the targets match the new
        // viewport size.
        createFramebuffers(width, height)
    }

}
