/*
 * Draws one triangle whose color, position and size follow the music track. init loads the shader,
 * uploads the three-vertex mesh into a VAO and registers a sync callback. update moves and scales
 * the entity, and render draws it. The sync callback and update share state: each sync sets
 * triangleColor, sends it to the network lights and restarts lerp, which update plays as a scale
 * pulse. The music position picks the motion lerp, and after 15 seconds the engine switches to
 * Birds; reset rewinds the music, running time and lerps.
 */
package com.other

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.GameEngine
import com.garbenor.LerpService
import com.garbenor.ShaderProgram
import com.garbenor.VBO
import com.garbenor.VBOType
import com.mygdx.game.Syncable
import com.mygdx.game.Timestamp
import kotlinx.support.jdk7.use
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.system.MemoryStack

class StartTriangle(override val engine: GameEngine):BaseScene(){
    // Colors cycled through on each music sync event
    val colorList = arrayOf(
        Vector3f(0.0f, 0.5f, 0.9f),
        Vector3f(0.2f, 0.5f, 0.8f),
        Vector3f(0.2f, 0.0f, 0.7f),
        Vector3f(0.7f, 0.0f, 0.9f),
        Vector3f(0.2f, 0.7f, 0.4f),
        Vector3f(0.0f, 1.0f, 1.0f),
        Vector3f(0.1f, 0.6f, 0.7f),
        Vector3f(0.5f, 0.4f, 0.8f))
    /**
     * Index of the current color; nextColor advances it before reading, so the first sync uses
     * colorList[1], not colorList[0].
     */
    var colorIndex = 0
    var triangleToCenter = LerpService(Interpolation.exp5, 4.0f, true)
    private val triangleToDown = LerpService(Interpolation.exp5, 2.0f, false)
    private var vao: VAO
    fun incrementColorIndex() {
        colorIndex++
        if (colorIndex >= colorList.size) {
            colorIndex = 0
        }
    }

    fun nextColor(): Vector3f {
        incrementColorIndex()
        // Returns the shared array element, not a copy; the sync callback only copies its
        // components into triangleColor.
        return colorList[colorIndex]
    }

    var lerp = LerpService(Interpolation.exp5, 1.0f)
    private var triangle: Entity
    private var shader: ShaderProgram
    private val camPos = Vector3f(0.0f, 0.0f, -3.0f)
    private var worldMatrix : Matrix4f
    private var projectionMatrix : Matrix4f
    private var triangleOverallPosition = Vector3f(0f)

    /**
     * All four components start at 1, so the triangle is white until the first sync sets a color.
     */
    var triangleColor = Vector4f(1.0f)

    /**
     * Three vertices of three floats each (x, y, z), all on the z=0 plane.
     */
    val positions = floatArrayOf(
        -0.5f, 0.5f, 0.0f,
        -0.5f, -0.5f, 0.0f,
        0.5f, -0.5f, 0.0f)

    /**
     * One triangle drawn through the element buffer; render passes indices.size (3) as the element
     * count.
     */
    val indices = intArrayOf(0, 1, 2)


    init {
        // To load shaders into memory, do it in the init {} code
        Demo.addShader("movingTriangle", "examples/movingTriangle/movingTriangle.vs", "examples/movingTriangle/movingTriangle.fs")
        // Retrieves the loaded shader by name
        shader = Demo.getShader("movingTriangle")
        // Generate projection matrix. Takes in field of view, aspect ratio, near plane and far plane
        projectionMatrix =  Matrix4f().perspective(Math.toRadians(75.0).toFloat(), engine.aspectRatio(), 0.01f, 100f)
        // Generate camera view. Given: camera position, point to look at and up vector
        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0.0f,0.0f,0.0f), Vector3f(0.0f,1.0f,0.0f))

        // The VAO stays bound while both buffers are set up, so it records the attribute layout
        // and the element buffer binding.
        vao = VAO()

        vao.bind()

        MemoryStack.stackPush().use { stack ->
            val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))
            // Stack memory is freed when the use block ends; this is fine because glBufferData
            // copies the data into the GL buffer.
            val buffer = stack.callocFloat(positions.size)
            // flip sets the limit to the written count, so GL reads exactly positions.size floats.
            buffer.put(positions).flip()
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.id)
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW)
            GL20.glEnableVertexAttribArray(vbo.layoutNum)
            // vbo.size is passed as the component count and must match the 3 floats per vertex in
            // positions.
            GL20.glVertexAttribPointer(vbo.index, vbo.size, GL11.GL_FLOAT, false, 0, 0L)
        }

        MemoryStack.stackPush().use { stack ->
            val vbo = vao.attachVBO(VBOType.Index, VBO())
            val buffer = stack.callocInt(indices.size)
            buffer.put(indices).flip()
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, vbo.id)
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW)
        }

        // Unbinding the array buffer is harmless because the attribute pointer already captured
        // it. The element buffer is left bound so the VAO keeps it for glDrawElements.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0) // Unbind the array buffer and vertex array
        GL30.glBindVertexArray(0)

        vao.unbind()

        triangle = Entity()

        engine.music.addSync(object : Syncable {
            override fun sync() {
                triangleColor.set(nextColor(), 1.0f)
                // ?. skips every light update when networkLights is null; the same color goes to
                // four light channels.
                engine.networkLights?.setLight(21,triangleColor.x,triangleColor.y,triangleColor.z)
                engine.networkLights?.setLight(0,triangleColor.x,triangleColor.y,triangleColor.z)
                engine.networkLights?.setLight(1,triangleColor.x,triangleColor.y,triangleColor.z)
                engine.networkLights?.setLight(20,triangleColor.x,triangleColor.y,triangleColor.z)
                lerp.reset()
                // Set after reset so every pulse started by a sync lasts 0.1 seconds instead of
                // the 1.0 the lerp was built with.
                lerp.lengthInSeconds = 0.1f
            }
        }, "FF02")
        // Overwritten on the first update by whichever lerp branch runs.
        triangleOverallPosition.y = 2.0f
    }

    override fun reset() {
        lerp.reset()
        engine.runningTime = 0f
        // runningTime drives the orbit in update, so zeroing it restarts the motion in step with
        // the music.
        engine.music.play(Timestamp(0,0,0.0f)) // This plays music from set timestamp
        triangleToCenter.reset()
        triangleToDown.reset()
        // Makes update take the center branch again until the music passes 13 seconds.
        triangleToDown.enabled = false
    }



    override fun update(delta: Float) {


        // Checked every frame; past 15 seconds the scene hands over to Birds, and the rest of this
        // update still runs.
        if(engine.music.position() > Timestamp(0,0, 15.0f).seconds) {
            engine.changeScene(Birds::class, true)
        }

        if(engine.music.position() > Timestamp(0,0, 13.0f).seconds) {
            triangleToDown.enabled = true
        }

        if(triangleToDown.enabled)
        {
            // y = -5 * apply(), so an apply() value of 1 puts the triangle 5 units below the
            // center.
            triangleOverallPosition.y = -5.0f * triangleToDown.apply()
            triangleToDown.update(delta)
        }
        else
        {
            triangleToCenter.update(delta)
            // y = 5 * (1 - apply()): an apply() of 0 gives y=5 and an apply() of 1 gives 0, at the
            // center.
            triangleOverallPosition.y = 5.0f * (1.0f - triangleToCenter.apply())
        }

        // Reset each frame so the orbit offsets below don't build up; rotation, by contrast, keeps
        // building up frame to frame.
        triangle.position = Vector3f(0f)
        // Triangle spins at different rates per axis and orbits around its overall position
        triangle.rotation = triangle.rotation.rotate(delta * 0.7f, delta, delta * 0.4f)
        // Horizontal swing of ±2 units, and vertical swing of ±1.2 units at three times the
        // frequency.
        triangle.position.x = MathUtils.cos(engine.runningTime) * 2
        triangle.position.y = MathUtils.sin(engine.runningTime*3)*1.2f
        triangle.position.add(triangleOverallPosition)

        // Parabola that is 0 at both ends and peaks at the midpoint
        val ev1 = { x:Float -> -x * x + x }
        val height = 2.2f


        if(!lerp.isFinished) {
            lerp.update(delta)
            // Only runs while the pulse is active; for example, apply()=0.5 gives ev1=0.25, so y
            // scale is 1.55 and x scale is 1.825.
            triangle.scale.y = 1 + ev1(lerp.apply()) * height
            triangle.scale.x = 1 + ev1(lerp.apply()) * height * 1.5f
        }
    }


    override fun render() {


        // Only the color buffer is cleared; no depth buffer is used for this single triangle.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT)

        shader.bind()

        // Uniform names must match those declared in the movingTriangle shaders.
        shader.setUniform("col", triangleColor)
        shader.setUniform("projectionMatrix", projectionMatrix)
        shader.setUniform("worldMatrix", worldMatrix)
        shader.setUniform("modelMatrix", triangle.model())
        vao.bind()
        // Offset 0 into the element buffer the VAO recorded at init.
        GL11.glDrawElements(GL11.GL_TRIANGLES, indices.size, GL11.GL_UNSIGNED_INT, 0L);
        vao.unbind()
        shader.unbind()
    }





    override fun pause() {
    }

    override fun resume() {
    }

    override fun resize(width: Int, height: Int) {
    }


    override fun create() {

    }



}
