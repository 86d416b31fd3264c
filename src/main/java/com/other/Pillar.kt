/*
 * Draws a spinning, textured cube from interleaved vertex data with its own shader. The
 * constructor builds the VAO once and loads the shader and texture. Each update spins the entity
 * and uses the music position to start two lerps: one for scale and one for moving along z. render
 * reads the entity's current model matrix, so update should run before it in each frame.
 */
package com.other

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Interpolation
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.GameEngine
import com.garbenor.LerpService
import com.garbenor.Mesh
import com.garbenor.ShaderProgram
import com.garbenor.StaticMeshesLoader
import com.garbenor.Utils
import com.mygdx.game.Timestamp
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11

class Pillar(val engine: GameEngine) {
    private val shader: ShaderProgram
    private val textureImage: Texture
    private val mesh: Mesh
    private val vao: BaseScene.VAO
    val entity = Entity()
    val height = 5.0f
    val vertexSize = 8
    /**
     * Each vertex holds vertexSize values, and render uses this to work out the vertex count.
     */
    val vertexData = Utils.Primitives.cubePTN

    /**
     * The single-float constructor sets all four components to 0.1.
     */
    var externalColor = Vector4f(0.1f)

    val scaleLerp = LerpService(Interpolation.linear, 4f, false)
    val flytowardsLerp = LerpService(Interpolation.exp5, 2f, false)

    init {
        shader = Demo.getShader("pillar")
        textureImage = Demo.assetManager.get<Texture>("examples/exampledemo/wines.png")
        // Repeat wrapping makes texture coordinates outside 0 to 1 tile the image.
        textureImage.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat)

        vao = BaseScene.VAO()
        vao.bind()
        // The three attributes have 3, 2 and 3 components at offsets 0, 3 and 5, which fills the
        // 8-value stride.
        Utils.createInterleaved(vertexSize, vao, vertexData, null,
                Utils.VertexAttribute(0, 0, 3, 0L),
                Utils.VertexAttribute(1, 1, 2, 3L),
                Utils.VertexAttribute(2, 2, 3, 5L))
        vao.unbind()

        mesh = StaticMeshesLoader.load("examples/models/diamond/diamond.obj",
                "examples/models/diamond", vboMode = StaticMeshesLoader.VBOMode.Interleaved).first()!!

    }

    fun update(delta: Float) {
        entity.position.x = 0.0f
        // The rotation adds up across frames, with the second axis turning 1.9 times as fast, in
        // the opposite direction.
        entity.rotation = entity.rotation.rotate(delta, -delta * 1.9f, 0.0f)

        // Once the music passes 24 s (scale) or 30 s (fly-towards), a lerp is enabled; nothing
        // here turns it off again.
        if (engine.music.position() > Timestamp(0, 0, 24.0f).seconds)
            scaleLerp.enabled = true

        if (engine.music.position() > Timestamp(0, 0, 30.0f).seconds)
            flytowardsLerp.enabled = true

        scaleLerp.update(delta)
        flytowardsLerp.update(delta)

        entity.scale = Vector3f(scaleLerp.apply())
        // The lerp value is scaled by -4, so a value of 1 puts the cube at z = -4.
        entity.position.z = flytowardsLerp.apply() * -4.0f
    }

    fun render(projection: Matrix4f, world: Matrix4f) {
        shader.bind()
        shader.bindGLTexture("texture0", textureImage, 0)
        shader.setUniform("viewPos", Vector3f(0.0f, 0.0f, -6.0f))
        shader.setUniform("lightPos", Vector3f(1.0f, 5.0f, -10.0f))
        shader.setUniform("externalColor", externalColor)
        shader.setUniform("lines", 0)
        shader.setUniform("projectionMatrix", projection)
        shader.setUniform("worldMatrix", world)
        shader.setUniform("modelMatrix", entity.model())
        vao.bind()
        // The vertex count is the array length divided by the stride; for example, 288 values give
        // 36 vertices, which is 12 triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexData.size / vertexSize)
        vao.unbind()
        shader.unbind()
    }
}
