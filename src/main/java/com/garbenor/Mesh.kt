/*
 * Mesh loads vertex data into a VAO so it can be drawn as indexed triangles. createPacked fills
 * one buffer per attribute, and createInterleaved hands a single mixed buffer to Utils. In both,
 * location 0 holds a 3-float position, location 1 a 2-float UV and location 2 a 3-float normal.
 * vertexCount stores the index count, which draw uses by default, so one of the create calls must
 * run before draw. componentSum is a standalone vector helper.
 */
package com.garbenor

import com.badlogic.gdx.utils.Disposable
import com.garbenor.VBOType.Index
import com.garbenor.VBOType.Normal
import com.garbenor.VBOType.Position
import com.garbenor.VBOType.TextureUV
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.glDrawElements
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glDisableVertexAttribArray
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.opengl.GL30.glBindVertexArray
import org.lwjgl.system.MemoryStack
import java.nio.FloatBuffer
import kotlin.math.abs

// Class to group up a VAO, its VBOs, and any material used
// Note vertexCount is number of vertices not triangles
class Mesh : Disposable {
    var material: Material? = null
    var vao = BaseScene.VAO()
    /**
     * Holds the number of indices, not unique vertices: 12 indices describe 4 triangles, so draw
     * passes 12 to glDrawElements.
     */
    var vertexCount = 0

    /**
     * Leaves vertexCount at 0, so draw renders nothing until createPacked or createInterleaved
     * runs.
     */
    constructor()

    constructor(vertexData: FloatArray, floatsPerVertex: Int, indices: IntArray) {
        createInterleaved(vertexData, floatsPerVertex, indices)
    }

    constructor(positions: FloatArray, textCoords: FloatArray, normals: FloatArray, indices: IntArray) {
        createPacked(positions, textCoords, normals, indices)
    }

    /**
     * All three attribute arrays must list vertices in the same order: positions 3 floats, UVs 2
     * floats and normals 3 floats per vertex, with indices pointing into that shared order.
     */
    fun createPacked(positions: FloatArray, textCoords: FloatArray, normals: FloatArray, indices: IntArray) {
        vertexCount = indices.size

        vao.use {
            // Each buffer lives on the LWJGL stack only until this block closes, which is safe
            // because glBufferData copies the data into GL memory first.
            MemoryStack.stackPush().use {
                val vbo = vao.attachVBO(Position, VBO(0, 0, 3))

                val posBuffer = it.callocFloat(positions.size)
                // flip sets the limit to the floats just written and rewinds to 0, so glBufferData
                // uploads exactly positions.size floats.
                posBuffer.put(positions).flip()

                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, posBuffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                // Stride 0 and offset 0 mean each value follows the previous one directly in this
                // buffer.
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
            }

            MemoryStack.stackPush().use {
                val vbo = vao.attachVBO(TextureUV, VBO(1, 1, 2))

                val textBuffer = it.callocFloat(textCoords.size)
                textBuffer.put(textCoords).flip()

                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, textBuffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
            }

            MemoryStack.stackPush().use {
                val vbo = vao.attachVBO(Normal, VBO(2, 2, 3))

                val normalBuffer = it.callocFloat(normals.size)
                normalBuffer.put(normals).flip()

                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, normalBuffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
            }

            MemoryStack.stackPush().use {
                // Index VBO isn't really necessary to create with size info since index count is stored in vertexCount
                val vbo = vao.attachVBO(Index, VBO())

                val indicesBuffer = it.callocInt(indices.size)
                indicesBuffer.put(indices).flip()

                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer, GL_STATIC_DRAW)
            }

            // Only the array buffer is unbound here; the element buffer stays bound while the VAO
            // is unbound, so the VAO keeps its index buffer.
            glBindBuffer(GL_ARRAY_BUFFER, 0)
            glBindVertexArray(0)
        }
    }

    fun createInterleaved(vertexData: FloatArray, floatsPerVertex: Int, indices: IntArray) {
        vertexCount = indices.size

        vao.use {
            // The last arguments 0, 3 and 5 are running sums of the sizes 3 and 2, so a vertex
            // laid out as position, UV, normal spans 8 floats.
            Utils.createInterleaved(floatsPerVertex, vao, vertexData, indices,
                Utils.VertexAttribute(0, 0, 3, 0),
                Utils.VertexAttribute(1, 1, 2, 3),
                Utils.VertexAttribute(2, 2, 3, 5)
            )
        }
    }

    inline fun FloatArray.use(action: (FloatBuffer?) -> Unit) {
        var buffer: FloatBuffer? = null
        try {
            action(buffer)
        } finally {
            Utils.freeBuffers(buffer)
        }
    }

    fun bufferData(positions: FloatArray, action: (FloatArray, FloatBuffer?) -> Unit) {
        var positionBuffer: FloatBuffer? = null
        try {
            action(positions, positionBuffer)
        } finally {
            Utils.freeBuffers(positionBuffer)
        }
    }

    inline fun bufferPositionData(positions: FloatArray, action: (FloatArray, FloatBuffer?) -> Unit) {
        var posBuffer: FloatBuffer? = null
        try {
            action(positions, posBuffer)
        } finally {
            Utils.freeBuffers(posBuffer)
        }
    }

    override fun dispose() {
        glDisableVertexAttribArray(0)

        glBindBuffer(GL_ARRAY_BUFFER, 0)
        vao.dispose()
    }
}

/**
 * A smaller vertCount draws only the first indices, so 6 draws the first two triangles.
 */
fun Mesh.draw(vertCount: Int = vertexCount) {
    vao.use {
        glDrawElements(GL_TRIANGLES, vertCount, GL_UNSIGNED_INT, 0)
    }
}

// Calculates the sum of the absolute components of a Vector3f
fun componentSum(input: Vector3f): Float {
    // For (1, -2, 3) this returns 1 + 2 + 3 = 6.
    return abs(input.x) + abs(input.y) + abs(input.z)
}
