/*
 * Draws a cube scaled by 16 with one texture, lit by every diamond's point light. The vertices are
 * uploaded once at construction and drawn without indices. update refreshes the light list, and
 * render passes the matrices, the camera position and each light to the room shader.
 */
package com.other

import com.badlogic.gdx.graphics.Texture
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.Utils
import com.garbenor.use
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11

/**
 * The walls around Tomb's diamonds: a big box seen from inside, lit by each diamond's point light.
 */
class Room(val camPos: Vector3f, val diamonds: Array<Diamond>) {
    private val shader = Demo.getShader("room")
    private val texture = Demo.assetManager.get<Texture>("examples/exampledemo/gobbis.png")
    private val walls = Entity().apply { scale = Vector3f(16f) }
    private val vao = BaseScene.VAO()
    private val vertexSize = 8
    private var lights = diamonds.map { it.pointLight }

    init {
        vao.use {
            // Float offsets 0, 3 and 5 match the position, UV and normal of cubePTN; null indices
            // mean no element buffer.
            Utils.createInterleaved(vertexSize, vao, Utils.Primitives.cubePTN, null,
                Utils.VertexAttribute(0, 0, 3, 0),
                Utils.VertexAttribute(1, 1, 2, 3),
                Utils.VertexAttribute(2, 2, 3, 5))
        }
    }

    fun update(delta: Float) {
        // Diamond.reset gives each diamond a new light, so the current ones are taken every frame.
        lights = diamonds.map { it.pointLight }
    }

    fun render(projection: Matrix4f, world: Matrix4f) {
        shader.use {
            it.bindGLTexture("texture0", texture, 0)
            it.setUniform("projectionMatrix", projection)
            it.setUniform("worldMatrix", world)
            it.setUniform("modelMatrix", walls.model())
            it.setUniform("viewPos", camPos)
            // Light i fills element i of the shader's lights array.
            lights.forEachIndexed { i, light -> light.setUniformsArray(it, "lights", i) }
            vao.use {
                // 288 floats at 8 per vertex make 36 vertices.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, Utils.Primitives.cubePTN.size / vertexSize)
            }
        }
    }
}
