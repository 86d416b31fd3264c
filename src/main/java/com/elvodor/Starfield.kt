/*
 * Scatters a fixed set of random star points in front of the camera and draws them each frame as
 * textured, additively blended GL points. The star data is built once as a property and uploaded
 * into a VAO by the init block. update stores a scaled clock that render passes to the "starfield"
 * shader together with the screen size, the texture and the projection matrix. Because render
 * reads the value that update writes, each frame needs update before render.
 */
package com.elvodor

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.ShaderProgram
import com.garbenor.Utils
import com.garbenor.use
import kotlinx.support.jdk7.use
import org.joml.Matrix4f
import org.joml.Vector2f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL40
import org.lwjgl.system.MemoryStack

class Starfield(override val engine: GameEngine) : BaseScene() {
	private var time = 0f
	private lateinit var vao: VAO
	private lateinit var shader: ShaderProgram

	private val camPos = Vector3f(0f, 0f, -1f)
	private lateinit var worldMatrix: Matrix4f
	private lateinit var projectionMatrix: Matrix4f

	override fun reset() {

	}

	/**
	 * numcomps and numStars are declared above positions and init, so they are already set when
	 * those initializers run in declaration order.
	 */
	val numcomps = 9
	val numStars = 200
	// per star: x, y, z, two unused 1s, two random brightness values, 1, rotation
	val positions = run {
		val numfloats = numStars * numcomps
		val floatArray = FloatArray(numfloats)
		val r = 80f
		var i = 0
		while (i < numfloats) {

			// A random radius and angle put each star in a ring around the z axis, between 30 and
			// 100 units out; for example, mag 50 and angle PI/2 give roughly (0, 50).
			val mag = MathUtils.random(30f, 100f)
			val angle = MathUtils.random(MathUtils.PI2)
			val s = MathUtils.sin(angle)
			val c = MathUtils.cos(angle)
			val x:Float = c * mag
			val y:Float = s * mag

			floatArray[i] = x
			floatArray[i + 1] = y
			// Depth is spread over the range 0 to 100, which sits inside the projection's far
			// plane of 100.
			floatArray[i + 2] = MathUtils.random(100f)
			floatArray[i + 3] = 1f
			floatArray[i + 4] = 1f

			floatArray[i + 5] = MathUtils.random(.5f, 1f)
			floatArray[i + 6] = MathUtils.random(.5f, 1f)
			floatArray[i + 7] = 1f
			floatArray[i + 8] = MathUtils.random(0f, MathUtils.PI2)	//rotation

			i += numcomps
		}
		floatArray
	}

	init {
		shader = Demo.getShader("starfield")

		vao = VAO()
		vao.use {
			// The interleaved array goes to the VAO with numcomps floats per star and three
			// attribute descriptions.
			Utils.createInterleaved(numcomps, vao, positions, null,
					Utils.VertexAttribute(0, 0, 4, 0),
					Utils.VertexAttribute(1, 1, 4, 4),
					Utils.VertexAttribute(2, 2, 1, 8)
			)
		}

		val aspectRatio = engine.viewport.worldWidth / engine.viewport.worldHeight
		val fov = Math.toRadians(75.0).toFloat()
		projectionMatrix = org.joml.Matrix4f().perspective(fov, aspectRatio, 0.01f, 100f)
		worldMatrix = org.joml.Matrix4f().lookAt(camPos, org.joml.Vector3f(0f, 0f, 0f), org.joml.Vector3f(0f, 1f, 0f))
	}

	override fun update(delta: Float) {
		// Scales the engine clock, so 10 seconds of running time gives a time of 2.
		time = engine.runningTime * 0.2f
	}

	override fun render() {
		GL11.glEnable(GL11.GL_DEPTH_TEST)
		// The buffers come from the memory stack and are released when the block ends. flip resets
		// the position so GL reads every value written.
		MemoryStack.stackPush().use { stack ->
			val c = stack.callocFloat(4)
			c.put(0f)
			c.put(0f)
			c.put(0f)
			c.put(0f)
			c.flip()

			val d = stack.callocFloat(1)
			d.put(1f)
			d.flip()

			// Clears colour draw buffer 0 to transparent black and depth to 1, the far value.
			GL40.glClearBufferfv(GL40.GL_COLOR, 0, c)
			GL40.glClearBufferfv(GL40.GL_DEPTH, 0, d)
		}

		GL40.glEnable(GL40.GL_PROGRAM_POINT_SIZE)
		GL40.glEnable(GL40.GL_BLEND)
		// SRC_ALPHA with ONE adds each star onto what is already drawn, so overlapping stars
		// brighten.
		GL40.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE)

		shader.use {
			val texture = Demo.assetManager.get<Texture>("examples/leaf2.png")
			it.setUniform("screenSize", Vector2f(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat()))
			it.bindGLTexture("starTexture", texture, 0)
			it.setUniform("projectionMatrix", projectionMatrix)
			it.setUniform("time", time)

			vao.use {
				GL40.glDrawArrays(GL11.GL_POINTS, 0, numStars)
			}
		}
		// Blending is turned off again so later drawing is not additive, while depth testing stays
		// on.
		GL11.glDisable(GL40.GL_BLEND)
	}

	override fun keyUp(keycode: Int): Boolean {
		return true
	}

	override fun dispose() {
		super.dispose()
	}
}
