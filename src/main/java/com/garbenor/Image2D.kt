/*
 * Draws a texture on a quad placed in a screen rectangle. The constructor uploads the quad's
 * positions, texture coordinates and indices into a VAO and fetches the "image2D" shader from
 * Demo, adding it first if needed. render sets blend and cull state, builds the model matrix,
 * uploads MVP, alpha and texture, draws six indices, then restores the GL state.
 */
package com.garbenor

import com.badlogic.gdx.graphics.Texture
import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.opengl.GL40
import org.lwjgl.system.MemoryStack
import kotlin.math.PI

class Image2D(val texture: Texture) {
    var vao: BaseScene.VAO
    var alpha = 1f
    val model = Matrix4f()
    val positions = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
    val textureUVs = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
    /**
     * Two triangles, 0-2-3 and 0-1-2, share the diagonal 0-2 and cover the unit square.
     */
    val indices = intArrayOf(0, 2, 3, 0, 1, 2)
    val shader: ShaderProgram

    fun render(engine: GameEngine, x: Float, y: Float, w: Float, h: Float) {
        GL40.glEnable(GL40.GL_BLEND)
        // Source color is added at full weight and the destination is scaled by one minus source
        // alpha, which suits colors already multiplied by alpha.
        GL40.glBlendFunc(GL40.GL_ONE, GL40.GL_ONE_MINUS_SRC_ALPHA)
        GL40.glEnable(GL40.GL_CULL_FACE);
        // The two rotations below reverse the quad's winding, so clockwise triangles must count as
        // front faces or culling drops the image.
        GL40.glFrontFace(GL40.GL_CW)
        shader.bind()
        model.identity()
        model.translate(Vector3f(x, y, 0f))
        model.translate(Vector3f(w * 0.5f, h * 0.5f, 0.0f))
        // Rotating by PI about Z and then about Y equals flipping Y and Z about the rect center:
        // for x=10, y=20, w=100, h=50, vertex (0,0) lands at (10,70) and (0,1) at (10,20).
        model.rotate(AxisAngle4f(PI.toFloat(), 0f, 0f, 1f))
        model.rotate(AxisAngle4f(PI.toFloat(), 0f, 1f, 0f))
        model.translate(Vector3f(-w * 0.5f, -h * 0.5f, 0.0f))
        model.scale(w, h, 1f)
        val mvp = Utils.MVP(engine.orthographicProjection, model)
        shader.setUniform("MVP", mvp)
        shader.setUniform("alpha", alpha)
        shader.bindGLTexture("texture", texture)
        vao.bind()
        GL11.glDrawElements(GL11.GL_TRIANGLES, indices.size, GL11.GL_UNSIGNED_INT, 0L) // Decomposes the vertices into only triangles
        vao.unbind()
        shader.unbind()
        // State is set back so later draws do not inherit blending, clockwise front faces or
        // culling.
        GL40.glDisable(GL40.GL_BLEND)
        GL40.glFrontFace(GL40.GL_CCW)
        GL40.glDisable(GL40.GL_CULL_FACE);
    }

    init {
        vao = BaseScene.VAO()
        // Bind the shape for moving and modifying the shape
        vao.bind()
        // Stack buffers are freed when the block ends; glBufferData has already copied them.
        MemoryStack.stackPush().use { stack ->
            val pos = vao.attachVBO(VBOType.Position, VBO(0, 0, 2))
            val posBuffer = stack.callocFloat(positions.size)
            posBuffer.put(positions).flip()
            glBindBuffer(GL_ARRAY_BUFFER, pos.id)
            glBufferData(GL_ARRAY_BUFFER, posBuffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(pos.layoutNum)
            glVertexAttribPointer(pos.index, pos.size, GL_FLOAT, false, 0, 0L)
        }
        MemoryStack.stackPush().use { stack ->
            val textureUV = vao.attachVBO(VBOType.TextureUV, VBO(1, 1, 2))
            val textureUVBuffer = stack.callocFloat(textureUVs.size)
            textureUVBuffer.put(textureUVs).flip()
            glBindBuffer(GL_ARRAY_BUFFER, textureUV.id)
            glBufferData(GL_ARRAY_BUFFER, textureUVBuffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(textureUV.layoutNum)
            glVertexAttribPointer(textureUV.index, textureUV.size, GL_FLOAT, false, 0, 0L)
        }
        MemoryStack.stackPush().use { stack ->
            val index = vao.attachVBO(VBOType.Index, VBO())
            val indexBuffer = stack.callocInt(indices.size)
            indexBuffer.put(indices).flip()
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, index.id)
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL_STATIC_DRAW)
        }
        vao.unbind()
        // Setup Shader
        val sname = "image2D"
        // The shader is built only once and shared by later Image2D instances.
        if (!Demo.shaderExists(sname)) {
            Demo.addShader(sname, "examples/image2D.vs", "examples/image2D.fs")
        }
        shader = Demo.getShader(sname)
    }
}
