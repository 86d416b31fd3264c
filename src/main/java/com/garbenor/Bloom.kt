package com.garbenor

import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT
import org.lwjgl.opengl.GL11.glClear
import org.lwjgl.opengl.GL11.glClearColor
import org.lwjgl.opengl.GL40.GL_FRAMEBUFFER
import org.lwjgl.opengl.GL40.glBindFramebuffer

/**
 * These values serve both as indices into blurFramebuffers and as the "horizontal" uniform, and
 * the loop flips between them.
 */
const val bloomHorizontal = 1
const val bloomVertical = 0

class Bloom(val engine: GameEngine) {

    var enabled = true

    /**
     * The plain scene is being rendered to this.
     */
    val plain : RenderableFramebuffer
    private val bloomExtract : RenderableFramebuffer
    private val blurFramebuffers: Array<RenderableFramebuffer>

    init {
        plain = RenderableFramebuffer(engine, engine.virtualWidth(), engine.virtualHeight(), Framebuffer.defaultFBOTextureDepth, Demo.getShader("screenPlain"))
        // The bloom passes run at half the virtual size, for example 1920x1080 becomes 960x540.
        // Integer division drops an odd pixel.
        val width = engine.virtualWidth() / 2
        val height = engine.virtualHeight() / 2
        bloomExtract =
            RenderableFramebuffer(engine, width, height, Framebuffer.hdrSingleFBOTexture, Demo.getShader("extractBright"))

        val bloomBlurHor =
            RenderableFramebuffer(engine, width, height, Framebuffer.pingpongBlurFBOTexture, Demo.getShader("bloomBlur"))
        val bloomBlurVert =
            RenderableFramebuffer(engine, width, height, Framebuffer.pingpongBlurFBOTexture, Demo.getShader("bloomBlur"))

        blurFramebuffers = arrayOf(bloomBlurHor, bloomBlurVert)
    }

    fun render() {
        // Extract bright on a separate screen quad.
        bloomExtract.begin()
        // Clearing to black means areas with no bright pixels add nothing to the blur.
        glClearColor(0f, 0f, 0f, 1f)
        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        val extractShader = bloomExtract.shader
        extractShader.bind()
        extractShader.bindGLTexture("texture0", 0, plain.attachmentTexture(Framebuffer.FBOTexture.DEFAULT))
        bloomExtract.quad.render()
        extractShader.unbind()
        bloomExtract.end()

        // Blur the bright spots by ping-ponging between the two blur framebuffers.
        val amount = 8
        var horizontal = bloomHorizontal
        var firstIteration = true

        val blurShader = Demo.getShader("bloomBlur")
        blurShader.bind()
        // The viewport is set once. Both blur framebuffers have the same size, so it fits every
        // pass.
        blurFramebuffers[horizontal].setFrameBufferViewport()

        // With amount 8, each blur framebuffer gets four passes. Pass 0 writes index 1, and the
        // last pass writes index 0.
        for(i in 0 until amount) {
            // Render to this vertical or horizontal blur fbo.
            blurFramebuffers[horizontal].bind()

            // Bind either the extracted bright source first time only,
            // or the previous render result with opposite blur orientation
            if(firstIteration)
                // Only the first pass reads the extracted highlights. Every later pass reads the
                // other framebuffer, so the blur accumulates.
                blurShader.bindGLTexture("image", 0, bloomExtract.attachmentTexture())
            else
                blurShader.bindGLTexture("image", 0, blurFramebuffers[(horizontal + 1) % 2].attachmentTexture())

            blurShader.setUniform("horizontal", horizontal)

            // Render with this blur shader wrapped to a quad.
            engine.screenQuad.render()

            // Flip the orientation (vertical / horizontal).
            horizontal = if(horizontal == bloomHorizontal) bloomVertical else bloomHorizontal
            if(firstIteration)
                firstIteration = false
        }

        // Unbind and reset original viewport size.
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        // Restores the full-size viewport after the half-size blur passes, before the combine
        // draw.
        engine.viewport.apply()
        blurShader.unbind()

        // Now combine the blur result onto the screen.
        val combineShader = Demo.getShader("bloomCombine")
        combineShader.bind()
        combineShader.bindGLTexture("scene", 0, plain.attachmentTexture())
        // Texture unit 1 keeps the blur from colliding with the scene texture on unit 0.
        // After the loop's last flip, the other index holds the last pass's result.
        combineShader.bindGLTexture("bloomBlur", 1, blurFramebuffers[(horizontal + 1) % 2].attachmentTexture())
        combineShader.setUniform("exposure", 1f)
        engine.screenQuad.render()
        combineShader.unbind()
    }
}
