/*
 * Wraps an OpenGL shader object, covering its creation, source, compilation and status check. The
 * companion builds labelled shaders either from a source string or by reading a file line by line.
 * The label pairs the path with a readable stage name and appears in any compile error. Source
 * must be set before compile. A failed compile deletes the object and throws.
 */
package com.garbenor

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import org.lwjgl.opengl.GL11.GL_TRUE
import org.lwjgl.opengl.GL20.GL_COMPILE_STATUS
import org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER
import org.lwjgl.opengl.GL20.GL_VERTEX_SHADER
import org.lwjgl.opengl.GL20.glCompileShader
import org.lwjgl.opengl.GL20.glCreateShader
import org.lwjgl.opengl.GL20.glDeleteShader
import org.lwjgl.opengl.GL20.glGetShaderInfoLog
import org.lwjgl.opengl.GL20.glGetShaderi
import org.lwjgl.opengl.GL20.glShaderSource

internal class Shader {
    /**
     * Name returned by glCreateShader; OpenGL returns 0 when it cannot create a shader.
     */
    val id: Int

    constructor(type: Int) {
        this.id = glCreateShader(type)
    }

    fun source(source: CharSequence?) {
        glShaderSource(this.id, source)
    }

    fun compile(name: String) {
        glCompileShader(this.id)
        checkStatus(name)
    }

    private fun checkStatus(name: String) {
        // Compile status is queried right after glCompileShader, so each compile call is checked.
        val status = glGetShaderi(this.id, GL_COMPILE_STATUS)
        if (status != GL_TRUE)
            // A failed compile deletes the shader, then throws with the label and the driver's
            // info log.
            throw RuntimeException("$name -> \n" + glGetShaderInfoLog(this.id).also { delete() })
    }

    fun delete() {
        glDeleteShader(this.id)
    }

    companion object {
        private fun createShader(type: Int, source: CharSequence, name: String): Shader {
            val shader = Shader(type)
            shader.source(source)
            shader.compile(name)
            return shader
        }

        fun createShader(source: String, path: String, type: Int): Shader {
            // Types other than fragment or vertex still compile but are labelled as unknown; for
            // example, path "a.vert" with GL_VERTEX_SHADER gives "[a.vert, vertex shader]".
            val shaderType: String = when (type) {
                GL_FRAGMENT_SHADER -> "fragment shader"
                GL_VERTEX_SHADER -> "vertex shader"
                else -> "unknown shader type!"
            }

            return createShader(type, source, "[$path, $shaderType]")
        }

        fun loadShader(type: Int, path: String?): Shader {
            val builder = StringBuilder()


            val shaderType = when (type) {
                GL_FRAGMENT_SHADER -> "fragment shader"
                GL_VERTEX_SHADER -> "vertex shader"
                else -> "unknown shader type!"
            }

            try {
                // A null path makes FileInputStream throw NullPointerException, which the
                // IOException handler does not catch.
                FileInputStream(path).use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            // readLine strips line terminators, so each one is restored; without
                            // it, a line ending in a // comment would swallow the next line.
                            builder.append(line).append("\n")
                            line = reader.readLine()
                        }
                    }
                }
            } catch (ex: IOException) {
                // Read failures are rethrown unchecked, carrying the stage name and the original
                // message.
                throw RuntimeException("Failed to load a ($shaderType) file!" + System.lineSeparator() + ex.message)
            }


            return createShader(type, builder.toString(), "[$path, $shaderType]")
        }
    }
}
