/*
 * Wraps one OpenGL program object: construction creates the program, compiles a vertex and a
 * fragment shader and links them, so a GL context must be current when it runs. Shader sources
 * come either from classpath resources, with a "#version" line prepended, or from libGDX internal
 * files through Shader.createShader. Uniform locations live in a name-to-location map, filled
 * strictly by createUniform or lazily by the setters and texture binders. Every setUniform
 * overload requires bind() first, tracked by a flag, while the array setters and texture binders
 * skip that check. The use extensions wrap an action in bind and unbind.
 */
package com.garbenor

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.IntBuffer

import org.joml.Matrix4f
import org.joml.Vector2f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.BufferUtils
import org.lwjgl.PointerBuffer
import org.lwjgl.opengl.GL20.*
import org.lwjgl.opengl.GL20C
import org.lwjgl.opengl.GL31.GL_TEXTURE_RECTANGLE
import org.lwjgl.system.MemoryUtil

class ShaderProgram(
    vertexShader: String,
    fragmentShader: String,
    shaderFolder: String = "",
    internalResource: Boolean = false
) {
    /**
     * Tracks only bind and unbind calls made on this object; glUseProgram called elsewhere does
     * not change it.
     */
    private var bound = false
    /**
     * Runs during property initialisation, before init, so a current GL context is already needed
     * at this point.
     */
    val programId: Int = glCreateProgram()
    private var vertexShaderId: Int = 0
    private var fragmentShaderId: Int = 0
    val uniforms: HashMap<String, Int> = HashMap()

    init {
        // glCreateProgram returns 0 on failure.
        if (programId == 0) {
            throw Exception("Could not create Shader")
        }

        // When true, both names are resource paths compiled by the local createShader with a "440
        // core" version line; otherwise they are read as libGDX internal files.
        if (internalResource) {
            vertexShaderId = createShader(vertexShader, GL_VERTEX_SHADER)
            fragmentShaderId = createShader(fragmentShader, GL_FRAGMENT_SHADER)
        } else {
            val vsSource = Gdx.files.internal(vertexShader).readString()
            val fsSource = Gdx.files.internal(fragmentShader).readString()
            vertexShaderId = Shader.createShader(vsSource, vertexShader, GL_VERTEX_SHADER).id
            fragmentShaderId = Shader.createShader(fsSource, fragmentShader, GL_FRAGMENT_SHADER).id
        }

        glAttachShader(programId, vertexShaderId)
        glAttachShader(programId, fragmentShaderId)


        link()
    }
    fun attributeLocation(name: String) = GL20C.glGetAttribLocation(programId, name)
    fun enableVertexAttribute(name: String) = glEnableVertexAttribArray(attributeLocation(name))

    fun disableVertexAttribute(name: String) = glDisableVertexAttribArray(attributeLocation(name))
    @Throws(Exception::class)
    fun link() {
        glLinkProgram(programId)
        // A zero status means the link failed; the reported log is capped at 1024 characters.
        if (glGetProgrami(programId, GL_LINK_STATUS) == 0) {
            throw Exception("Error linking Shader code: "
                    + glGetProgramInfoLog(programId, 1024))
        }

        // Detaching only after a successful link keeps the linked binary, so the shader objects
        // can then be deleted.
        if (vertexShaderId != 0) {
            glDetachShader(programId, vertexShaderId)
            glDeleteShader(vertexShaderId)
        }
        if (fragmentShaderId != 0) {
            glDetachShader(programId, fragmentShaderId)
            glDeleteShader(fragmentShaderId)
        }

        // Validation depends on the GL state at call time, so a failure here is only printed, not
        // thrown.
        glValidateProgram( programId)
        if (glGetProgrami(programId, GL_VALIDATE_STATUS) == 0) {
            System.err.println("Warning validating Shader code: "
                + glGetProgramInfoLog(programId, 1024))
        }
    }
    fun bind() {
        glUseProgram(programId)
        bound = true
    }

    fun unbind() {
        glUseProgram( 0)
        bound = false
    }

    /**
     * Makes program 0 current even if a different program was bound, then deletes this one.
     */
    fun cleanup() {
        unbind()
        if (programId != 0) {
            glDeleteProgram(programId)
        }
    }

    @Throws(Exception::class)
    fun createUniform(uniformName: String) {
        // A location of -1 means the name is not an active uniform in the linked program, for
        // instance one the compiler removed as unused.
        val uniformLocation: Int = glGetUniformLocation(programId, uniformName)
        if (uniformLocation < 0) {
            throw Exception("Could not find uniform: $uniformName")
        }
        uniforms.put(uniformName, uniformLocation)
    }

    fun bindGLTextureRect(uniformName: String, textureUnitSlot: Int, glTextureHandle: Int) {
        val uni = handleUniformLocation(uniformName)
        // The unit enum is offset by the slot, so slot 3 activates GL_TEXTURE3, while the sampler
        // uniform receives the plain index 3.
        glActiveTexture(GL_TEXTURE0 + textureUnitSlot)
        glBindTexture(GL_TEXTURE_RECTANGLE, glTextureHandle)
        glUniform1i(uni, textureUnitSlot)
    }
    fun bindGLTexture(uniformName: String, texture: Texture, textureUnitSlot: Int = 0) {
        val uni = handleUniformLocation(uniformName)
        glActiveTexture(GL_TEXTURE0 + textureUnitSlot)
        // The libGDX bind call also selects this unit before binding, so the call above only
        // repeats the selection.
        texture.bind(textureUnitSlot)
        glUniform1i(uni, textureUnitSlot)
    }
    fun bindGLTexture(uniformName: String, textureUnitSlot: Int, textureHandle: Int) {
        val uni = handleUniformLocation(uniformName)
        glActiveTexture(GL_TEXTURE0 + textureUnitSlot)
        glBindTexture(GL_TEXTURE_2D, textureHandle)
        glUniform1i(uni, textureUnitSlot)
    }

    /**
     * Returns the cached location, or queries GL and caches the answer; a -1 result is cached too,
     * and GL silently ignores uniform calls made with location -1.
     */
    private fun handleUniformLocation(uniformName: String, storeLookup: Boolean = true): Int {

        val uni = uniforms[uniformName]
        if(uni == null) {
            val uniformLocation: Int = glGetUniformLocation(programId, uniformName)
            if(storeLookup) {
                uniforms[uniformName] = uniformLocation // store in cache for easier access in the future
            }
            return uniformLocation
        }
        return uni
    }

    private fun bindCheck() {
        if(!bound) {
            throw Exception("Cannot set uniform for unbound shader! Bind the shader first.")
        }
    }

    fun setUniform(uniformName: String, value: Vector4f) {
        bindCheck()
        // The stack frame is popped when use ends, so the buffer is valid only inside this block.
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(4)
            // Each put advances the position; flip then sets the limit to 4 and the position to 0,
            // so LWJGL passes a count of one vec4.
            fb.put(value.x).put(value.y).put(value.z).put(value.w)
            fb.flip()

            val uniform: Int = handleUniformLocation(uniformName)
            glUniform4fv(uniform, fb)
        }

    }

    fun setUniform(uniformName: String, value: Vector3f) {
        bindCheck()
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(3)
            // JOML writes at the current position without moving it, so the buffer needs no flip.
            value.get(fb)

            val uniform: Int = handleUniformLocation(uniformName)
            glUniform3fv(uniform, fb)
        }
    }
    fun setUniform(uniformName: String, value: Float) {
        bindCheck()
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val uniform: Int = handleUniformLocation(uniformName)
            val fb = stack.mallocFloat(1)
            fb.put(value).flip()
            glUniform1fv(uniform, fb)
        }
    }

    fun setUniform(uniformName: String, value: Int) {
        bindCheck()
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val uniform: Int = handleUniformLocation(uniformName)
            val fb = stack.mallocInt(1)
            fb.put(value).flip()
            glUniform1iv(uniform, fb)
        }
    }

    fun setUniform(uniformName: String, value: Matrix4f) {
        bindCheck()
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(16)
            value.get(fb)
            val uniform: Int = handleUniformLocation(uniformName)
            // Transpose is false because JOML already writes matrices in the column-major order GL
            // expects.
            glUniformMatrix4fv(uniform, false, fb)
        }

    }

    @Throws(IOException::class)
    fun createShader(resource: String, type: Int): Int = createShader(resource, type, "440 core")

    @Throws(IOException::class)
    fun createShader(resource: String, type: Int, version: String): Int {
        val shader: Int = glCreateShader(type)
        val source: ByteBuffer = Utils.ioResourceToByteBuffer(resource, 8192)

        val strings: PointerBuffer = BufferUtils.createPointerBuffer(2)
        val lengths: IntBuffer = BufferUtils.createIntBuffer(2)

        // Encoded without a null terminator, since the explicit lengths below tell GL where each
        // piece ends.
        val preamble = MemoryUtil.memUTF8("#version $version\n", false)
        // Piece 0 is the version preamble and piece 1 the resource text, which GL concatenates
        // into one source.
        strings.put(0, preamble)
        lengths.put(0, preamble.remaining())
        strings.put(1, source)
        lengths.put(1, source.remaining())


        glShaderSource(shader, strings, lengths)
        // GL copies the strings during glShaderSource, so the preamble can be freed before
        // compiling.
        MemoryUtil.memFree(preamble)

        glCompileShader(shader)

        val compiled: Int = glGetShaderi(shader, GL_COMPILE_STATUS)
        val shaderLog: String = glGetShaderInfoLog(shader)
        // The log is printed even after a successful compile, so warnings stay visible.
        if (shaderLog.trim { it <= ' ' }.isNotEmpty()) {
            System.err.println(shaderLog)
        }

        if (compiled == 0) {
            glDeleteShader(shader)
            // An AssertionError is an Error, so a catch of Exception around construction will not
            // catch it.
            throw AssertionError("Could not compile shader")
        }
        return shader
    }

    fun setFloatArrayUniform(uniformName: String, values: FloatArray) {
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(values.size)

            for (v in values) {
                fb.put(v)
            }

            fb.flip()

            val uniform: Int = handleUniformLocation(uniformName)
            // The count comes from the buffer's remaining floats: 5 values fill elements 0 to 4 of
            // a float array uniform.
            glUniform1fv(uniform, fb)
        }
    }

    fun setVec4fArrayUniform(uniformName: String, values: Array<Vector4f>) {
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(values.size*4)

            for (vec in values) {
                // Into a native buffer (by versitity of MemoryStack)
                fb.put(vec.x)
                fb.put(vec.y)
                fb.put(vec.z)
                fb.put(vec.w)
            }

            fb.flip() // Buffer needs flip, otherwise we're reading nullbytes as values from the end of the buffer
            val uniform: Int = handleUniformLocation(uniformName)
            glUniform4fv(uniform, fb)
        }
    }
    fun setEntityAsMat4ArrayUniform(uniformName: String, values: Array<Entity>) {

        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(values.size*4*4)


            val tmp = stack.mallocFloat(16)
            for (e in values) {
                // Into a native buffer (by versitity of MemoryStack)
                e.model().get(tmp)
                for(i in 0 until tmp.capacity()) {
                    fb.put(tmp[i])
                }
            }
            fb.flip() // Buffer needs flip, otherwise we're reading nullbytes as values from the end of the buffer
            val uniform: Int = handleUniformLocation(uniformName)
            glUniformMatrix4fv(uniform, false, fb)
        }
    }

    fun setUniform(uniformName: String, value: Vector2f) {
        bindCheck()
        org.lwjgl.system.MemoryStack.stackPush().use { stack ->
            val fb = stack.mallocFloat(2)
            value.get(fb)

            val uniform: Int = handleUniformLocation(uniformName)

            glUniform2fv(uniform, fb)
        }
    }
}

// Extension function for the shader class
inline fun ShaderProgram.use(action: (ShaderProgram) -> Unit) {
    // If action throws, the unbind below is skipped and the program stays current.
    bind() // invoke bind on the shader we're using the function on
    action(this)
    unbind()
}

// Binds the VAO for the duration of the action
inline fun BaseScene.VAO.use(action: (BaseScene.VAO) -> Unit) {
    // As with the shader version, an exception from action leaves the VAO bound.
    bind()
    action(this)
    unbind()
}
