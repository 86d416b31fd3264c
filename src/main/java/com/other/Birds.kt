/*
 * Renders a flock of birds as one instanced draw of a six-vertex, two-triangle mesh, drawn after a
 * leaf layer and a pillar. The constructor compiles the shader, builds the VAO with three static
 * vertex attributes and registers a music sync that cycles the flock color. Each update places
 * every bird on a looping orbit around overallLocation, which slides down from startYLocation to
 * zero. The same update drives scene timing from the music position: fade in after 15.5 s, fade
 * out after 30.8 s, then switch to Tomb at 32 s.
 */
package com.other

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.FadeState
import com.garbenor.GameEngine
import com.garbenor.LerpService
import com.garbenor.ShaderProgram
import com.garbenor.Utils
import com.garbenor.VBO
import com.garbenor.VBOType
import com.elvodor.Leafs
import com.mygdx.game.Syncable
import com.mygdx.game.Timestamp
import kotlin.math.PI
import kotlinx.support.jdk7.use
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL15.*
import org.lwjgl.opengl.GL20.*
import org.lwjgl.opengl.GL40
import org.lwjgl.system.MemoryStack.stackPush

@Suppress("OverridingDeprecatedMember", "unused", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
class Birds(override val engine: GameEngine): BaseScene() {
    /**
     * Makes the fade-in in update fire only once per scene instance.
     */
    private var fadeInDone = false
    private var skipFirstFrame = true
    var birdsToCenter = LerpService(Interpolation.exp5, 2f, true)
    private val birdsToDown = LerpService(Interpolation.exp5, 2f, false)

    val startYLocation = 10f
    /**
     * Offset added to every bird position; y begins at startYLocation, 10, and update rewrites it
     * each frame.
     */
    val overallLocation = Vector3f(0f, startYLocation, 0f)

    val leafs: Leafs

    private lateinit var pillar: Pillar
    private lateinit var birds: BirdData
    private lateinit var vao: BaseScene.VAO
    var lerp = LerpService(Interpolation.exp5, 0.5f)
    var wingLerp = LerpService(Interpolation.exp5, 0.5f)
    private lateinit var triangle: Entity
    private lateinit var shader: ShaderProgram
    private val camPos: Vector3f = Vector3f(0f, 0f, -6f)
    private lateinit var worldMatrix: Matrix4f
    private lateinit var projectionMatrix: Matrix4f
    var triangleColor = Vector4f(0f, 1f, 1f, 1f)

    val colorList = arrayOf(
            Vector3f(0f, 0.5f, 0.9f),
            Vector3f(0.2f, 0.5f, 0.8f),
            Vector3f(0.2f, 0f, 0.7f),
            Vector3f(0.7f, 0f, 0.9f),
            Vector3f(0.2f, 0.7f, 0.4f),
            Vector3f(0f, 1f, 1f),
            Vector3f(0.1f, 0.6f, 0.7f),
            Vector3f(0.5f, 0.4f, 0.8f)
    )
    var colorIndex = 0

    /**
     * Two wing triangles share the edge from (-0.5, 0, 0) to (0.5, 0, 0); their tips sit at z =
     * 0.5 and z = -0.5.
     */
    val positions = floatArrayOf(
        0f, 0.5f, 0.5f,
        -0.5f, 0f, 0f,
        0.5f, 0f, 0f,

        -0.5f, 0f, 0f,
        0f, 0.5f, -0.5f,
        0.5f, 0f, 0f
    )

    /**
     * Only the two tip vertices, 0 and 4, carry a non-zero value, so the shared edge gets zero on
     * attribute 1.
     */
    val interpolationVertex = floatArrayOf(
        0f, -1f, 0f,
        0f, 0f, 0f,
        0f, 0f, 0f,

        0f, 0f, 0f,
        0f, -1f, 0f,
        0f, 0f, 0f
    )

    /**
     * One float per vertex, sent as attribute 2 with a component count of 1.
     */
    val vertexShading = floatArrayOf(
        1f, 0.2f, 0.2f, 0.2f, 0.2f, 1f
    )

    val indices = intArrayOf(
        0, 1, 2,
        1, 2, 3
    )

    init {
        Demo.addShader("birds", "examples/exampledemo/birdInstanced.vs", "examples/exampledemo/birdInstanced.fs")
        shader = Demo.getShader("birds")

        // 75° vertical field of view, near plane 0.01, far plane 100.
        projectionMatrix = Matrix4f().perspective(Math.toRadians(75.0).toFloat(), engine.aspectRatio(), 0.01f, 100f)
        // Camera sits at z = -6, looking at the origin with +y up.
        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))

        vao = BaseScene.VAO()
        vao.bind()

        // Each block uploads one array into its own VBO through a stack-allocated buffer that is
        // freed when use ends. Attribute locations 0, 1 and 2 take 3, 3 and 1 tightly packed
        // floats. flip sets the limit, so glBufferData reads exactly the values that were put.
        stackPush().use { stack ->
            val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))
            val buffer = stack.callocFloat(positions.size)
            buffer.put(positions).flip()
            glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(vbo.layoutNum)
            glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
        }
        stackPush().use { stack ->
            val vbo = vao.attachVBO(VBOType.Custom1, VBO(1, 1, 3))
            val buffer = stack.callocFloat(interpolationVertex.size)
            buffer.put(interpolationVertex).flip()
            glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(vbo.layoutNum)
            glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
        }
        stackPush().use { stack ->
            val vbo = vao.attachVBO(VBOType.Custom2, VBO(2, 2, 1))
            val buffer = stack.callocFloat(vertexShading.size)
            buffer.put(vertexShading).flip()
            glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(vbo.layoutNum)
            glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
        }
        // The attribute pointers already record their buffers in the VAO, so unbinding
        // GL_ARRAY_BUFFER here leaves them attached.
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        vao.unbind()
        triangle = Entity()

        // The 25 set here is the instance count used by both update and the draw call.
        birds = BirdData(25)
        pillar = Pillar(engine)

        // On each "FF02" music event, the pillar receives the same Vector4f object as
        // triangleColor, and lerp restarts with a 0.5 s length.
        engine.music.addSync(object: Syncable {
            override fun sync() {
                triangleColor = Vector4f(nextColor(), 1f)
                pillar.externalColor = triangleColor
                lerp.reset()
                lerp.lengthInSeconds = 0.5f
            }
        }, "FF02")
        leafs = Leafs(engine)
    }

    /**
     * Wraps around the palette: with 8 colors, index 7 becomes 8 and then resets to 0.
     */
    fun incrementColorIndex() {
        colorIndex++
        if(colorIndex >= colorList.size) colorIndex = 0
    }

    /**
     * Advances before reading, so the first sync yields colorList[1] and colorList[0] appears only
     * after a full cycle.
     */
    fun nextColor(): Vector3f {
        incrementColorIndex()
        return colorList[colorIndex]
    }

    override fun onEnter(from: BaseScene) {
        super.onEnter(from)
        // Starts the scene black; update fades it in after 15.5 s of music.
        engine.screenFader.fadeState = FadeState.BLACK
    }

    /**
     * Disabling birdsToDown returns update to the birdsToCenter path.
     */
    override fun reset() {
        lerp.reset()
        pillar.entity.scale = Vector3f(0f)
        birdsToDown.reset()
        birdsToCenter.reset()
        birdsToDown.enabled = false
    }

    override fun update(delta: Float) {
        // In this branch apply runs before update, while the else branch updates first. An apply
        // value of 0 gives y = 0, and 1 gives y = -5.
        if (birdsToDown.enabled) {
            overallLocation.y = -5f * birdsToDown.apply()
            birdsToDown.update(delta)
        }
        else {
            birdsToCenter.update(delta)
            // Example: apply 0 gives y = 10, apply 0.5 gives 5, and apply 1 gives 0.
            overallLocation.y = startYLocation * (1f - birdsToCenter.apply())
        }

        // offset never changes from 1, because it grows by 0 each step.
        var offset = 1f
        for (i in 0 until birds.numBirds) {
            val polateOffset = birds.interpolationSpeed[i] * PI.toFloat()
            offset += 0f * delta
            // 4π / 25 ≈ 0.503 rad between neighbors, so the 25 birds wrap twice around the orbit.
            val step = 4f * PI.toFloat() / birds.numBirds
            // The radius is 2 when loopolate returns 0 and 4.5 when it returns 1.
            val rad = Utils.loopolate(engine) * 2.5f + 2f
            // x and y share a phase. The z phase is shifted by offset * 20 = 20, and y adds a
            // second sine at four times the spacing, so |y| can reach 2 * rad.
            birds.matrix[i].position.x = MathUtils.cos(step * i + offset + engine.runningTime) * rad
            birds.matrix[i].position.z = MathUtils.sin(step * i + offset * 20f + engine.runningTime) * rad
            birds.matrix[i].position.y = MathUtils.sin(step * i + offset + engine.runningTime) * rad
            birds.matrix[i].position.y += MathUtils.sin(4 * step * i + offset + engine.runningTime) * rad
            birds.matrix[i].position.add(overallLocation)
            // Scaling by delta makes the spin rate independent of frame rate; the rotation
            // accumulates on the existing value.
            birds.matrix[i].rotation = birds.matrix[i].rotation.rotate(-0.20f * delta, 1f * delta, 0.25f * delta)

            val speed = birds.interpolationSpeed[i]
            // Maps sin from [-1, 1] onto [0, 1] at 5 * speed rad/s. Example: speed 2 at time 0
            // gives sin(2π) = 0, so the state is 0.5.
            birds.interpolationState[i] = MathUtils.clamp((MathUtils.sin(engine.runningTime * 5f * speed + polateOffset) + 1f) * 0.5f, 0f, 1f)
        }

        pillar.update(delta)

        if(engine.music.position() >= Timestamp(0, 0, 32f).seconds) {
            engine.changeScene(Tomb::class, true)
        }

        // The VISIBLE check lets this fire once, because setting FADING_OUT ends that state.
        if(engine.music.position() > Timestamp(0, 0, 30.8f).seconds &&
            engine.screenFader.fadeState == FadeState.VISIBLE) {
            engine.screenFader.fadeState = FadeState.FADING_OUT
            engine.screenFader.fadeOutTime = 1.0f
        }

        if (engine.music.position() > Timestamp(0, 0, 15.5f).seconds && fadeInDone == false)
        {
            engine.screenFader.fadeState = FadeState.FADING_IN
            engine.screenFader.fadeInTime = 1.0f
            fadeInDone = true
        }

        leafs.update(delta)
    }

    override fun render() {
        // Face culling is off so that both sides of each wing triangle draw; leafs and pillar are
        // drawn before the birds.
        glEnable(GL_DEPTH_TEST)
        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

        glDisable(GL_CULL_FACE)
        leafs.render(projectionMatrix)
        pillar.render(projectionMatrix, worldMatrix)



        shader.bind()
        // Per-bird arrays are sent as uniform arrays, so the shader can index them per instance.
        shader.setUniform("NUM_BIRDS", birds.numBirds)
        shader.setFloatArrayUniform("birdAnimation", birds.interpolationState)
        shader.setVec4fArrayUniform("birdPosition", birds.positions)
        shader.setEntityAsMat4ArrayUniform("birdMatrix", birds.matrix)
        shader.setUniform("col", triangleColor)
        shader.setUniform("projectionMatrix", projectionMatrix)
        shader.setUniform("worldMatrix", worldMatrix)

        vao.bind()
        // positions.size / 3 = 6 vertices drawn without indices, repeated for 25 instances.
        GL40.glDrawArraysInstanced(GL_TRIANGLES, 0, positions.size / 3, birds.numBirds)
        vao.unbind()
        shader.unbind()
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun resize(width: Int, height: Int) {
    }
}
