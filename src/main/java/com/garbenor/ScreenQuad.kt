/*
 * Builds a vertex array once from the shared quad data, with x,y position and u,v attributes
 * interleaved, and draws it as two triangles.
 */
package com.garbenor

import com.badlogic.gdx.utils.Disposable
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.glDrawArrays

class ScreenQuad : Disposable {

    var vao: BaseScene.VAO = BaseScene.VAO()

    init {
        this.vao.bind()
        // Four floats per vertex: x, y, u, v.
        Utils.createInterleaved(
            4, this.vao,
            Utils.Primitives.quadVertices, null,
            Utils.VertexAttribute(0, 0, 2, 0),
            Utils.VertexAttribute(1, 1, 2, 2)
        )
        this.vao.unbind()
    }


    fun render() {
        this.vao.bind()
        // Six non-indexed vertices, so quadVertices must hold at least six x,y,u,v entries.
        glDrawArrays(GL_TRIANGLES, 0, 6)
        this.vao.unbind()
    }

    override fun dispose() {
        this.vao.dispose()
    }

}
