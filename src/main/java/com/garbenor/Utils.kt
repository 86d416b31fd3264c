/*
 * Gathers small rendering helpers: matrix products, VAO filling, fixed vertex arrays, and reading
 * files into native buffers. createInterleaved needs its VAO bound by the caller and takes
 * attribute offsets in floats, which matches the eight-float layout of cubePTN. That layout pairs
 * with the attributes that Room declares.
 */
package com.garbenor

import org.joml.Matrix4f
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.system.MemoryUtil
import java.io.File
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.math.sin

object Utils {
    /**
     * The projection is copied, so neither input changes; the product applies view first, then
     * projection.
     */
    fun MVP(projection: Matrix4f, view: Matrix4f): Matrix4f = Matrix4f(projection).mul(view)

    fun MVP(projection: Matrix4f, view: Matrix4f, model: Matrix4f): Matrix4f = Matrix4f(projection).mul(view).mul(model)

    // Offset counts floats from the start of a vertex.
    class VertexAttribute(val index: Int, val layoutNum: Int, val size: Int, val offset: Long) {
        constructor(index: Int, layoutNum: Int, size: Int, offset: Int) : this(index, layoutNum, size, offset.toLong())
    }

    /**
     * Uploads interleaved vertices into one VBO of the bound VAO, and the indices, when given,
     * into its element buffer.
     */
    fun createInterleaved(floatsPerVertex: Int, vao: BaseScene.VAO, data: FloatArray, indices: IntArray?, vararg attributes: VertexAttribute) {
        val vbo = vao.attachVBO(VBOType.CombinedAll, VBO())
        glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
        glBufferData(GL_ARRAY_BUFFER, data, GL_STATIC_DRAW)
        for (attribute in attributes) {
            glEnableVertexAttribArray(attribute.layoutNum)
            // Stride and offset are in bytes. Example: with 8 floats a vertex and offset 5, the
            // stride is 32 and the attribute starts at byte 20.
            glVertexAttribPointer(attribute.index, attribute.size, GL_FLOAT, false, floatsPerVertex * 4, attribute.offset * 4)
        }
        if (indices != null) {
            // The element buffer binding is stored in the bound VAO, which is why only the array
            // buffer is unbound at the end.
            val ebo = vao.attachVBO(VBOType.Index, VBO())
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ebo.id)
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW)
        }
        // The attribute pointers have already captured the array buffer, so unbinding it leaves
        // the VAO intact.
        glBindBuffer(GL_ARRAY_BUFFER, 0)
    }

    object Primitives {
        // Two triangles over the whole screen: x, y, u, v.
        val quadVertices = floatArrayOf(
            -1f, 1f, 0f, 1f,
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, -1f, 1f, 0f,
            1f, 1f, 1f, 1f
        )

        // A unit cube, 36 vertices of position, texture UV and outward normal, counter-clockwise
        // seen from outside.
        val cubePTN: FloatArray = run {
            // Six corners of a face square as u, v pairs, making the triangles (0,0),(1,0),(1,1)
            // and (0,0),(1,1),(0,1).
            val corners = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, 0f, 1f)
            val cube = FloatArray(36 * 8)
            var i = 0
            // Faces come in the order -x, +x, -y, +y, -z, +z, each writing 6 vertices of 8 floats.
            for (axis in 0..2) for (sign in floatArrayOf(-1f, 1f)) for (c in 0 until 6) {
                val u = corners[c * 2]
                val v = corners[c * 2 + 1]
                cube[i + axis] = sign * 0.5f
                // Multiplying by sign mirrors the face on the negative side, keeping its winding
                // counter-clockwise from outside. Example: axis 0, sign 1 and corner (1,0) give
                // position (0.5, 0.5, -0.5), UV (1,0) and normal (1,0,0).
                cube[i + (axis + 1) % 3] = (u - 0.5f) * sign
                cube[i + (axis + 2) % 3] = v - 0.5f
                cube[i + 3] = u
                cube[i + 4] = v
                cube[i + 5 + axis] = sign
                i += 8
            }
            cube
        }
    }

    fun freeBuffers(buffer: Buffer?) {
        // Null is skipped; a buffer passed here must have come from MemoryUtil allocation.
        if (buffer != null) MemoryUtil.memFree(buffer)
    }

    // Goes smoothly from 0 to 1 and back as the engine runs.
    fun loopolate(engine: GameEngine) = (sin(engine.runningTime) + 1f) * 0.5f

    @Throws(IOException::class)
    fun ioResourceToByteBuffer(resource: String, bufferSize: Int): ByteBuffer {
        // A file at that path is tried first, then the classpath; if neither has it, an
        // IOException is thrown.
        val file = File(resource)
        val bytes = if (file.isFile) file.readBytes()
        else Utils::class.java.classLoader.getResourceAsStream(resource)?.use { it.readBytes() }
            ?: throw IOException("Resource not found: $resource")
        // Capacity is the larger of bufferSize and the file length; flip sets the limit to the
        // byte count. Example: bufferSize 1024 and 3000 bytes give capacity 3000.
        val buffer = BufferUtils.createByteBuffer(maxOf(bufferSize, bytes.size))
        buffer.put(bytes).flip()
        return buffer
    }
}
