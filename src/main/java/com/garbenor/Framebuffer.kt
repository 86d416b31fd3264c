/*
 * Wraps an OpenGL framebuffer object. The constructor generates and binds the FBO, then passes it
 * and a MemoryStack frame to a texture initializer lambda. The lambda creates the color textures
 * and any depth renderbuffer, attaches them and records their ids in attachments and
 * depthRenderbuffer; the constructor then checks completeness and unbinds. Callers draw into it
 * between begin and end, or through renderOnThis, then read results with attachmentTexture.
 * dispose deletes the FBO, every recorded texture and the depth renderbuffer, and every GL call
 * here needs a current context.
 */
package com.garbenor

import com.badlogic.gdx.utils.Disposable

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL40.*
import org.lwjgl.system.MemoryStack

/**
 * Runs once from init while the new FBO is bound to GL_FRAMEBUFFER; the stack frame is popped when
 * init finishes, so buffers taken from it must not be kept.
 */
typealias TexInit = (framebuffer: Framebuffer, stack: MemoryStack) -> Unit

/**
 * width and height set the size of every texture and renderbuffer an initializer creates, and
 * begin uses them for the viewport.
 */
open class Framebuffer(val engine: GameEngine, val width: Int, val height: Int, var textureInitializer: TexInit = defaultFBOTextureInit) : Disposable
{
    // Stays 0 until init stores the id generated by glGenFramebuffers.
    var fboID = 0

    // Only the initializer fills this map, and each initializer picks its own keys; dispose
    // deletes every texture id stored in it.
    internal var attachments = hashMapOf<FBOTexture, Int>() // FBOTexture enum to texture id
    // Depth renderbuffer id, set by the initializers that create one; 0 when there is none.
    internal var depthRenderbuffer = 0

    // The default, depth, ping-pong and single HDR initializers record DEFAULT; the WBOIT and
    // multi-target HDR initializers record ZERO and ONE. No initializer here sets TWO, THREE, FOUR
    // or CUSTOM.
    enum class FBOTexture
    {
        ZERO, // correspond to gl0
        ONE, // corresponds to gl1
        TWO,
        THREE,
        FOUR,
        DEFAULT, // texture corresponds to attachment 0
        CUSTOM,
    }
    
    // Throws when the key was never recorded. For example, calling it with no argument on a WBOIT
    // framebuffer throws, because that initializer stores only ZERO and ONE.
    fun attachmentTexture(t: FBOTexture = FBOTexture.DEFAULT) = attachments[t] ?: throw Exception("Attachment $t is not defined in FBO ${fboID}")

    companion object
    {
        // Creates two rectangle textures: an RGBA16F texture at color attachment 0 and a
        // single-channel R8 texture at attachment 1. Rectangle textures have no mipmaps and take
        // pixel coordinates, so NEAREST filtering reads exact texels. glDrawBuffers turns on both
        // attachments so a shader writes both outputs in one pass.
        val WBOITFBOTextureInit: TexInit = { fbo, mem ->
            /**** ACCUMULATION BUFFER TEXTURE ****/
            val t1 = mem.callocInt(1).also(GL11::glGenTextures).get()
            val t2 = mem.callocInt(1).also(GL11::glGenTextures).get()

            // color buffer - half floating point format gives enough range and accuracy
            glBindTexture(GL_TEXTURE_RECTANGLE, t1)
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE) // texture.s == texture.x
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE) // texture.t  == texture.y
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
            glTexImage2D(GL_TEXTURE_RECTANGLE, 0, GL_RGBA16F, fbo.width, fbo.height, 0, GL_RGBA, GL_FLOAT, 0L)

            /**** REVEALAGE BUFFER TEXTURE ****/
            // color buffer - single 8-bit component to increase speed
            glBindTexture(GL_TEXTURE_RECTANGLE, t2)
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE) // texture.s == texture.x
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE) // texture.t  == texture.y
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
            glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
            glTexImage2D(GL_TEXTURE_RECTANGLE, 0, GL_R8, fbo.width, fbo.height, 0, GL_RED, GL_FLOAT, 0L)

            fbo.attachments[FBOTexture.ZERO] = t1 // incoming color sent directly to gl0
            fbo.attachments[FBOTexture.ONE] = t2

            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_RECTANGLE, t1, 0)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_RECTANGLE, t2, 0)

            val cAttachments = mem.callocInt(2)
            cAttachments.put(intArrayOf(GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1)).flip()
            glDrawBuffers(cAttachments)

            /**** NO DEPTH BUFFER NEEDED ****/
        }

        // Creates one RGB 8-bit 2D texture at color attachment 0 with no depth buffer. The texture
        // can be unbound before attaching because glFramebufferTexture2D takes the id directly.
        val defaultFBOTextureInit: TexInit = { fbo, mem ->
            val at = mem.callocInt(1).also{ glGenTextures(it) }.get()
            fbo.attachments[FBOTexture.DEFAULT] = at
            glBindTexture(GL_TEXTURE_2D, at)
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, fbo.width, fbo.height, 0, GL_RGB, GL_UNSIGNED_BYTE, 0L)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            glBindTexture(GL_TEXTURE_2D, GL_NONE)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, at, 0)
        }

        // Does the same as the default initializer and adds a GL_DEPTH_COMPONENT renderbuffer of
        // the same size. Its id is stored so dispose can delete it.
        val defaultFBOTextureDepth: TexInit = { fbo, mem ->
            val at = mem.callocInt(1).also{ glGenTextures(it) }.get()
            fbo.attachments[FBOTexture.DEFAULT] = at
            glBindTexture(GL_TEXTURE_2D, at)
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, fbo.width, fbo.height, 0, GL_RGB, GL_UNSIGNED_BYTE, 0L)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            glBindTexture(GL_TEXTURE_2D, GL_NONE)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, at, 0)

            val depthAttachment = mem.callocInt(1).also(GL30::glGenRenderbuffers).get(0)
            // configure the rbo at width y height
            glBindRenderbuffer(GL_RENDERBUFFER, depthAttachment) // bind the rbo
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT, fbo.width, fbo.height) // setup rbo parameters
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthAttachment)
            fbo.depthRenderbuffer = depthAttachment
        }

        // Uses a half-float RGB16F texture so values above 1 survive. CLAMP_TO_EDGE stops samples
        // taken past the border from wrapping to the opposite edge. No depth buffer is attached.
        val pingpongBlurFBOTexture: TexInit = { fbo, mem ->
            val at = mem.callocInt(1).also{ glGenTextures(it) }.get()
            fbo.attachments[FBOTexture.DEFAULT] = at

            glBindTexture(GL_TEXTURE_2D, at)
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB16F, fbo.width, fbo.height, 0, GL_RGB, GL_FLOAT, 0L) // HDR
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

            glBindTexture(GL_TEXTURE_2D, GL_NONE)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, at, 0)
        }

        // Attaches a half-float color texture and a depth renderbuffer, both sized to the
        // framebuffer. The texture is still bound to GL_TEXTURE_2D when the lambda returns.
        val hdrSingleFBOTexture: TexInit = { fbo, mem ->
            val at = mem.callocInt(1).also{ glGenTextures(it) }.get()
            fbo.attachments[FBOTexture.DEFAULT] = at
            glBindTexture(GL_TEXTURE_2D, at)
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB16F, fbo.width, fbo.height, 0, GL_RGB, GL_FLOAT, 0L) // HDR
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, at, 0)

            val depthAttachment = mem.callocInt(1).also(GL30::glGenRenderbuffers).get(0)
            // configure the rbo at width y height
            glBindRenderbuffer(GL_RENDERBUFFER, depthAttachment) // bind the rbo
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT, fbo.width, fbo.height) // setup rbo parameters
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthAttachment)
            fbo.depthRenderbuffer = depthAttachment
        }

        // Generates two half-float textures with one glGenTextures call and stores them under ZERO
        // and ONE. It adds one depth renderbuffer shared by both. Without the final glDrawBuffers
        // call, an FBO writes only to attachment 0.
        val hdrMultiFBOTexture: TexInit = { fbo, mem ->
            val nAttach = 2
            val at = mem.callocInt(nAttach).also{ glGenTextures(it) }

            for(i in 0 until nAttach)
            {
                // The buffer was filled by the single glGenTextures call, so index i picks the
                // i-th new texture name.
                val textureID = at.get(i)

                val fboTex = when(i)
                {
                    0 -> FBOTexture.ZERO
                    1 -> FBOTexture.ONE
                    else -> FBOTexture.DEFAULT
                }

                fbo.attachments[fboTex] = textureID

                glBindTexture(GL_TEXTURE_2D, textureID)
                glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB16F, fbo.width, fbo.height, 0, GL_RGB, GL_FLOAT, 0L) //  HDR THUS HALF FLOAT
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
                // The color attachment constants are consecutive, so i = 1 gives
                // GL_COLOR_ATTACHMENT1.
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, textureID, 0)
            }

            val depthAttachment = mem.callocInt(1).also(GL30::glGenRenderbuffers)
            glBindRenderbuffer(GL_RENDERBUFFER, depthAttachment.get(0)) // bind the rbo
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT, fbo.width, fbo.height) // setup rbo parameters
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthAttachment.get(0))
            fbo.depthRenderbuffer = depthAttachment.get(0)

            val ats = mem.callocInt(2)
            ats.put(intArrayOf(GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1)).flip()
            glDrawBuffers(ats)
        }
    }

    init
    {
        // use pops the stack frame when the block ends, including when the completeness check
        // throws.
        MemoryStack.stackPush().use{
            val framebuffer = it.callocInt(1)
            glGenFramebuffers(framebuffer)

            fboID = framebuffer.get()

            // The initializer's glFramebufferTexture2D calls target whatever is bound to
            // GL_FRAMEBUFFER, so this binding must come first.
            glBindFramebuffer(GL_FRAMEBUFFER, fboID)

            textureInitializer.invoke(this, it)

            // An FBO with no attachment, or with attachments of mismatched size, fails this check
            // and the constructor throws.
            if(glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE)
                throw Exception("Error creating framebuffer.")

            // Unbinds so later draws go to the default framebuffer again.
            glBindFramebuffer(GL_FRAMEBUFFER, GL_NONE)
        }
    }

    fun bind() = glBindFramebuffer(GL_FRAMEBUFFER, fboID)

    fun unbind() = glBindFramebuffer(GL_FRAMEBUFFER, GL_NONE)

    // Both steps are needed. Without the viewport change, a 512x512 FBO drawn while a 1920x1080
    // window viewport is active would get only part of the image.
    fun begin()
    {
        bind()
        setFrameBufferViewport()
    }

    fun setFrameBufferViewport()
    {
        glViewport(0, 0, width, height)
    }

    // Restores the default framebuffer, then calls apply on the engine's viewport to bring back
    // the screen viewport that begin replaced.
    fun end()
    {
        unbind()
        engine.viewport.apply()
    }

    // The stored ids stay in the fields after deletion, so the object must not be bound or read
    // afterward.
    override fun dispose()
    {
        glDeleteFramebuffers(fboID)
        // Deletes the textures recorded in attachments, then the depth renderbuffer (GL ignores 0).
        for((_, texture) in attachments)
        {
            glDeleteTextures(texture)
        }
        glDeleteRenderbuffers(depthRenderbuffer)
    }
}

/**
 * The shader stays bound while action runs, so action can set uniforms and bind textures before
 * the quad is drawn. Because the function is inline, a return inside action leaves the enclosing
 * function and skips quad.render and shader.unbind.
 */
inline fun RenderableFramebuffer.render(action: (RenderableFramebuffer) -> Unit) {
    shader.bind()
    action(this)
    quad.render()

    shader.unbind()
}

/**
 * end runs only if action completes normally. An exception or a non-local return from action
 * leaves this framebuffer bound with its own viewport.
 */
inline fun Framebuffer.renderOnThis(action: (Framebuffer) -> Unit) {
    begin()
    action(this)
    end()
}
