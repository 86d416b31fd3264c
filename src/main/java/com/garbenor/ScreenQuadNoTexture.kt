/*
 * Uploads a position-only square spanning -1 to 1 on both axes into a vertex array with an index
 * buffer, then draws it as two indexed triangles on each render call. The vertex and index data
 * pass through stack-allocated buffers, which are released when each stackPush block ends;
 * glBufferData has already copied them into GPU buffers by then. Dispose only releases the vertex
 * array.
 */
package com.garbenor

import com.badlogic.gdx.utils.Disposable
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.glDrawElements
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.opengl.GL30.glBindVertexArray
import org.lwjgl.system.MemoryStack.stackPush

class ScreenQuadNoTexture : Disposable {

    var vao: BaseScene.VAO

    /**
     * Corners run counter-clockwise from bottom-left; inds splits them into triangles 0-1-2 and
     * 0-2-3.
     */
    val verts = floatArrayOf(
        -1.0f, -1.0f,
        1.0f,-1.0f,
        1.0f, 1.0f,
        -1.0f, 1.0f
    )

    val inds = intArrayOf(
        0, 1, 2, 0, 2, 3
    )

    init {
        this.vao = BaseScene.VAO()
        this.vao.bind()

        stackPush().use {stack ->
            val positions = this.vao.attachVBO(VBOType.Position, VBO(0, 0, 2))
            val vertices = stack.callocFloat(verts.size)
            // flip sets the limit to the written count and the position to zero, so exactly
            // verts.size floats are uploaded.
            vertices.put(verts).flip()
            glBindBuffer(GL_ARRAY_BUFFER, positions.id)
            glBufferData(GL_ARRAY_BUFFER, vertices, GL_STATIC_DRAW)

            glEnableVertexAttribArray(positions.layoutNum)
            // Stride 0 means the two-float positions are tightly packed, starting at offset 0 of
            // the bound buffer.
            glVertexAttribPointer(positions.index, positions.size, GL_FLOAT, false, 0, 0)
        }

        stackPush().use {stack ->
            val indices = this.vao.attachVBO(VBOType.Index, VBO())

            val indicesB = stack.callocInt(inds.size)
            indicesB.put(inds).flip()
            // Binding the element buffer while the VAO is bound stores it in the VAO, which is
            // what glDrawElements later reads.
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices.id)
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesB, GL_STATIC_DRAW)
        }

        // The attribute pointer has already captured the array buffer, so unbinding it here does
        // not detach it from the VAO.
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindVertexArray(0)

        this.vao.unbind()



    }



    fun render() {
        this.vao.bind()
        // Draws six indices, starting at offset 0 of the element buffer the VAO recorded.
        glDrawElements(GL_TRIANGLES, this.inds.size, GL_UNSIGNED_INT, 0)
        this.vao.unbind()
    }

    override fun dispose() {
        this.vao.dispose()
    }

}
