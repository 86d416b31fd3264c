/*
 * Renders a scene where four coloured diamonds orbit the origin, drawn with weighted blended
 * order-independent transparency over a room that is first rendered into its own framebuffer. Each
 * frame, update reads the music position to turn on timed phases, which change bullet time, the
 * orbit radius, diamond dimming and a logo fade. It then moves the camera on a path around the
 * origin, rebuilds the view matrix, and updates the diamonds and room. render draws the room into
 * sceneFramebuffer, and rend composites the diamond layers over that texture. Music sync tags
 * drive colours on the optional network lights.
 */
package com.other

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils.cos
import com.badlogic.gdx.math.MathUtils.sin
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.FadeState
import com.garbenor.Framebuffer
import com.garbenor.GameEngine
import com.garbenor.Image2D
import com.garbenor.LerpService
import com.garbenor.MeshObject
import com.garbenor.StaticMeshesLoader
import com.garbenor.Utils
import com.mygdx.game.Syncable
import com.mygdx.game.Timestamp
import kotlinx.support.jdk7.use
import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_COLOR
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_ONE
import org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_COLOR
import org.lwjgl.opengl.GL11.GL_ZERO
import org.lwjgl.opengl.GL14.GL_FUNC_ADD
import org.lwjgl.opengl.GL31
import org.lwjgl.opengl.GL40C
import org.lwjgl.system.MemoryStack

class Tomb(override val engine: GameEngine) : BaseScene() {

    private lateinit var sceneFramebuffer: Framebuffer
    /**
     * Uses the WBOIT texture setup; rend writes summed colour to attachment ZERO and revealage to
     * attachment ONE, and the combine shader reads them as ColorTex0 and ColorTex1.
     */
    private var accumulationFBO: Framebuffer

    private var globalAngle: Float = 0.0f

    private var opacity: Float = 0.6f
    private var depthScale: Float = 1.0f

    private var projectionMatrix: Matrix4f
    private var orthographicProjection: Matrix4f
    private var worldMatrix: Matrix4f
    /**
     * Moved in place by update every frame, so anything that keeps this same Vector3f sees the
     * current camera position.
     */
    private val camPos = Vector3f(0f, 0f, -3.0f)

    private var lerpSlowmo : LerpService
    private var lerpSlowmoBackToNormal : LerpService
    private var lerpDiamondClose : LerpService
    private var lerpDiamondBackToNormal : LerpService
    private var lerpCameraCloser : LerpService
    private var lerpDemopaja : LerpService

    private var diamonds : Array<Diamond>
    private var room : Room
    private lateinit var meshObject: MeshObject

    /**
     * Holds the phases that are active; update adds them as music time passes, and onEnter empties
     * the set.
     */
    var sceneState = HashSet<DiamondState>()
    val initialDiamondDistance = 4.5f
    /**
     * Orbit radius that every diamond's update behaviour multiplies into its position; the phases
     * move it between 4.5 and 2.0.
     */
    private var diamondDistance = initialDiamondDistance

    val demoImage : Image2D

    /**
     * Picks light 23 or 22 on each FF05 sync and then flips, so the two lights take turns.
     */
    var bassflip = false

    init {
        lerpSlowmo = LerpService(Interpolation.linear, 0.5f)
        lerpSlowmoBackToNormal = LerpService(Interpolation.linear, 3.0f)
        lerpDiamondClose = LerpService(Interpolation.exp5, 0.5f, true)
        lerpDiamondBackToNormal = LerpService(Interpolation.exp5, 0.5f, true)
        lerpCameraCloser = LerpService(Interpolation.exp5, 2f, true)
        lerpDemopaja = LerpService(Interpolation.linear, 5f, false)

        projectionMatrix = Matrix4f().perspective(
            Math.toRadians(75.0).toFloat(),
            engine.aspectRatio(),
            0.01f,
            100f
        )

        orthographicProjection = Matrix4f().ortho(
            -engine.aspectRatio(),
            engine.aspectRatio(),
            -1f,
            1f,
            0.1f,
            100f
        )

        worldMatrix = Matrix4f().lookAt(
            camPos,
            Vector3f(0f),
            Vector3f(0f, 1f, 0f)
        )

        // Each coordinate is a sine or cosine of runningTime times speed times an axis factor,
        // scaled by diamondDistance, so it stays within ±diamondDistance; for this diamond x turns
        // at 3.2*0.8 = 2.56 rad per second of running time.
        val b = Diamond(engine, Vector3f(0.3f, 0.4f, 0.8f), syncTag = "FF07").apply {
            setUpdateBehaviour { diamond, delta ->
                val close = 1.5f
                val speed = 3.2f
                // Position comes from absolute running time rather than delta, so resetting
                // runningTime in onEnter puts every diamond back at the same point of its path.
                val time = engine.runningTime
                val xAX = 0.8f
                val yAX = 0.6f
                val zAX = 0.2f

                diamond.meshObject.position.apply {
                    x = sin(time * speed * xAX) * diamondDistance
                    y = cos(time * speed * yAX) * diamondDistance
                    z = cos(time * speed * zAX) * diamondDistance
                }

                diamond.meshObject.rotation = Quaternionf(AxisAngle4f(time * 2.5f, 0.5f, 0.3f, 1f))
            }
        }

        val p = Diamond(engine, Vector3f(0.7f, 0.3f, 0.9f), Vector3f(0.4f, -0.4f, 0f), "FF08").apply {
            setUpdateBehaviour { diamond, delta ->
                val speed = 3.9f
                val time = engine.runningTime
                val xAX = 0.3f
                val yAX = 0.2f
                val zAX = 0.8f

                diamond.meshObject.position.apply {
                    x = sin(time * speed * xAX) * diamondDistance
                    y = cos(time * speed * yAX) * diamondDistance
                    z = cos(time * speed * zAX) * diamondDistance
                }

                diamond.meshObject.rotation = Quaternionf(AxisAngle4f(time, 0.2f, 0.5f, 0.7f))
            }
        }

        val g = Diamond(engine, Vector3f(0.2f, 0.8f, 0.2f), Vector3f(-0.6f, 0f, -0.5f), "FF07").apply {
            setUpdateBehaviour { diamond, delta ->
                val speed = 1.2f
                val time = engine.runningTime
                val xAX = 0.4f
                val yAX = 0.9f
                val zAX = 0.3f

                diamond.meshObject.position.apply {
                    x = sin(time * speed * xAX) * diamondDistance
                    y = cos(time * speed * yAX) * diamondDistance
                    z = cos(time * speed * zAX) * diamondDistance
                }

                diamond.meshObject.rotation = Quaternionf(AxisAngle4f(time * 4f, 0.2f, 0.5f, 0.7f))
            }
        }

        val y = Diamond(engine, Vector3f(0.8f, 0.8f, 0.2f), Vector3f(0.5f, -0.4f, -0.9f), "FF09").apply {
            setUpdateBehaviour { diamond, delta ->
                val speed = 2.2f
                val time = engine.runningTime
                val xAX = 0.2f
                val yAX = 0.3f
                val zAX = 0.8843f

                diamond.meshObject.position.apply {
                    x = sin(time * speed * xAX) * diamondDistance
                    y = cos(time * speed * yAX) * diamondDistance
                    z = cos(time * speed * zAX) * diamondDistance
                }

                diamond.meshObject.rotation = Quaternionf(AxisAngle4f(time * 4f, 0.2f, 0.5f, 0.7f))
            }
        }

        // Also the draw order in rend, although the additive and multiplicative blends used there
        // make the composite the same in any order.
        diamonds = arrayOf(b, p, g, y)

        room = Room(camPos, diamonds)

        // Starts fully transparent; only the LOGO phase raises its alpha.
        demoImage = Image2D( Demo.assetManager.get<Texture>("examples/exampledemo/demopaja.png") )
        demoImage.alpha = 0f


        // Because of the safe call, each sync callback does nothing when networkLights is null.
        engine.music.addSync(object : Syncable {
            override fun sync() {
                engine.networkLights?.setLight(if(bassflip) 23 else 22, 1f, 0f, 0f)
                bassflip = !bassflip
            }
        }, "FF05")

        engine.music.addSync(object : Syncable {
            override fun sync() {
                engine.networkLights?.setLight(3, 1f, 0f, 0f)
                engine.networkLights?.setLight(18, 1f, 0f, 0f)
            }
        }, "FF06")

        engine.music.addSync(object : Syncable {
            override fun sync() {
                engine.networkLights?.setLight(0, 0f, 0f, 1f)
                engine.networkLights?.setLight(21, 0f, 0f, 1f)
            }
        }, "FF07")

        engine.music.addSync(object : Syncable {
            override fun sync() {
                engine.networkLights?.setLight(1, 0.5f, 0f, 1f)
                engine.networkLights?.setLight(20, 0.5f, 0f, 1f)
            }
        }, "FF08")

        engine.music.addSync(object : Syncable {
            override fun sync() {
                engine.networkLights?.setLight(2, 0f, 1f, 0f)
                engine.networkLights?.setLight(19, 0f, 1f, 0f)
            }
        }, "FF09")

        // The colour attachment of this framebuffer is passed to rend as the background texture.
        sceneFramebuffer = Framebuffer(engine, engine.virtualScreenWidth, engine.virtualScreenHeight)
        accumulationFBO = Framebuffer(engine, engine.virtualScreenWidth, engine.virtualScreenHeight, Framebuffer.WBOITFBOTextureInit)

        // first() throws on an empty result and !! throws on a null element, so a failed load
        // stops scene construction.
        val mesh = StaticMeshesLoader.load("examples/models/diamond/diamond.obj", "examples/models/diamond", vboMode = StaticMeshesLoader.VBOMode.Interleaved).first()!!
        meshObject = MeshObject(mesh)

        // Set so that the first FF05 sync lights number 23.
        bassflip = true
    }

    override fun create() {
    }

    fun createFramebuffers(width: Int, height: Int) {
    }

    fun rend(backgroundTextureId: Int) {
        // With depth testing off, every layer of every diamond reaches the blend stage; WBOIT
        // weighting stands in for depth sorting.
        GL31.glDisable(GL_DEPTH_TEST)

        // Weighted blended OIT: colour accumulation goes to attachment 0, revealage to attachment 1
        accumulationFBO.begin()

        // Reads and discards any pending GL error flag so that it is not blamed on the calls
        // below.
        GL11.glGetError()

        // Attachment 0 starts at zero because colour is summed into it; attachment 1 starts at one
        // because revealage is multiplied down. The stack frame is popped when use ends.
        MemoryStack.stackPush().use { stack ->
            val clearColor_0 = stack.callocFloat(4)
            clearColor_0.put(floatArrayOf(0f, 0f, 0f, 0f)).flip()

            val clearColor_1 = stack.callocFloat(4)
            clearColor_1.put(floatArrayOf(1f, 1f, 1f, 1f)).flip()

            GL31.glClearBufferfv(GL_COLOR, 0, clearColor_0)
            GL31.glClearBufferfv(GL_COLOR, 1, clearColor_1)
        }

        GL11.glEnable(GL_BLEND)

        GL31.glBlendEquation(GL_FUNC_ADD)
        // Attachment 0 adds each fragment's colour, and attachment 1 is scaled by (1 − source
        // colour), so every overlapping fragment lowers revealage.
        GL40C.glBlendFunci(0, GL_ONE, GL_ONE)
        GL40C.glBlendFunci(1, GL_ZERO, GL_ONE_MINUS_SRC_COLOR)

        meshObject.mesh.material?.texture?.bind(0)

        meshObject.scale = Vector3f(1f)
        val renderShader = Demo.getShader("wboit_render2")
        renderShader.bind()
        // Scale is reset to initialScale and then multiplied by 0.7 before each draw, so layer i
        // has scale initialScale·0.7^i and alpha opacity·(10−i)/10. For example, i=1 gives 0.7
        // scale and 0.9·opacity, and i=10 gives about 0.028 scale and zero alpha.
        diamonds.forEach { d ->
            d.meshObject.scale = Vector3f(d.initialScale)
            for(i in 1..10) {
                val ds = 1.0f
                renderShader.setUniform("uAlpha", (d.opacity * (10 - i).toFloat())/10f)
                renderShader.setUniform("uDepthScale", ds)
                renderShader.setUniform("colorAdd", d.colorAdd)
                d.meshObject.scale.mul(.7f)
                // Gets the matrix that Utils.MVP builds from the projection, the current view and
                // this layer's model matrix.
                renderShader.setUniform("uModelViewMatrix", Utils.MVP(projectionMatrix, worldMatrix, d.meshObject.model()))
                d.render()
            }
        }
        renderShader.unbind()

        GL31.glDisable(GL_BLEND)
        accumulationFBO.end()

        // With bloom on, the composite and the logo go into bloom's plain framebuffer and
        // bloom.render draws the result; otherwise both go to whatever target is currently bound.
        // The logo is drawn after the composite so that it lies on top of it.
        if(engine.bloom.enabled) {
            val bloomFramebuffer = engine.bloom.plain
            bloomFramebuffer.begin()
            val shader = Demo.getShader("wboit_combine2")
            shader.bind()
            shader.setUniform("uBackgroundColor", Vector3f(0f, 0f, 0f ) )
            shader.bindGLTextureRect("ColorTex0", 0, accumulationFBO.attachmentTexture(Framebuffer.FBOTexture.ZERO))
            shader.bindGLTextureRect("ColorTex1", 1, accumulationFBO.attachmentTexture(Framebuffer.FBOTexture.ONE))
            shader.bindGLTexture("BackgroundScene", 2, backgroundTextureId)
            engine.screenQuad.render()
            shader.unbind()

            demoImage.render(engine, 0f, 0f, engine.virtualWidth().toFloat(), engine.virtualHeight().toFloat())
            bloomFramebuffer.end()
            engine.bloom.render()
        } else {
            val shader = Demo.getShader("wboit_combine2")
            shader.bind()
            shader.setUniform("uBackgroundColor", Vector3f(0f, 0f, 0f ) )
            shader.bindGLTextureRect("ColorTex0", 0, accumulationFBO.attachmentTexture(Framebuffer.FBOTexture.ZERO))
            shader.bindGLTextureRect("ColorTex1", 1, accumulationFBO.attachmentTexture(Framebuffer.FBOTexture.ONE))
            shader.bindGLTexture("BackgroundScene", 2, backgroundTextureId)
            engine.screenQuad.render()
            shader.unbind()

            demoImage.render(engine, 0f, 0f, engine.virtualWidth().toFloat(), engine.virtualHeight().toFloat())
        }

        // Turns depth testing back on for later passes and applies the engine viewport again after
        // the framebuffer passes.
        GL31.glEnable(GL_DEPTH_TEST)
        engine.viewport.apply()
    }

    override fun dispose() {
        super.dispose()
        sceneFramebuffer.dispose()
        accumulationFBO.dispose()
        meshObject.dispose()
    }

    override fun resize(x: Int, y: Int) {
        super.resize(x, y)
    }

    override fun reset() {
    }

    override fun resume() {
    }

    override fun pause() {
    }

    /**
     * Flipping bloom here changes which branch of rend runs from the next frame on.
     */
    override fun keyUp(keycode: Int): Boolean {
        when(keycode) {
            Input.Keys.B -> engine.bloom.enabled = !engine.bloom.enabled
        }



        return super.keyUp(keycode)
    }

    override fun onEnter(from: BaseScene) {
        engine.screenFader.fadeState = FadeState.FADING_IN
        engine.screenFader.fadeInTime = 0.5f

        // Sets running time to a fixed value so that the camera and diamond paths begin at the
        // same phase each time the scene is entered.
        this.engine.runningTime = 47.020267f

        diamonds.forEach { it.reset() }
        diamondDistance = initialDiamondDistance
        lerpSlowmo.reset()
        lerpDiamondClose.reset()

        // Removing the set from itself empties it; the next update adds back every phase whose
        // music time has already passed.
        sceneState.removeAll(sceneState)
    }

    override fun onExit(to: BaseScene) {
        super.onExit(to)
        // Puts bullet time back to normal speed, since the SLOWMO and BACKTOSPEED phases change
        // it.
        engine.bulletTimeMultiplier = 1f
    }

    enum class DiamondState {
        START,
        SLOWMO,
        BLINK,
        LOGO,
        BACKTOSPEED
    }

    override fun update(delta: Float) {
        val music = engine.music

        // These checks run every frame with strict greater-than; adding to the set again has no
        // effect, so each phase stays on once its time has passed.
        if(music.position() > Timestamp(0,0,39.5f).seconds) {
            sceneState.add(DiamondState.SLOWMO)
        }

        if(music.position() > Timestamp(0,0,48f).seconds) {
            sceneState.add(DiamondState.BLINK)
        }

        if(music.position() > Timestamp(0,0,54f).seconds) {
            sceneState.add(DiamondState.LOGO)
        }

        // From here on SLOWMO is removed each frame, so only BACKTOSPEED sets bullet time and
        // radius and the two phases never both write them.
        if(music.position() > Timestamp(0,0,58f).seconds) {
            sceneState.remove(DiamondState.SLOWMO)
            sceneState.add(DiamondState.BACKTOSPEED)
        }

        if(music.position() > Timestamp(0,1,9f).seconds) {
            // Checking for VISIBLE starts the two-second fade-out once instead of restarting it
            // every frame.
            if(engine.screenFader.fadeState == FadeState.VISIBLE) {
                engine.screenFader.fadeState = FadeState.FADING_OUT
                engine.screenFader.fadeOutTime = 2f
            }
        }

        if(!music.isPlaying) {
            Gdx.app.exit()
        }

        sceneState.forEach {
            when(it) {
                DiamondState.SLOWMO -> {
                    lerpDiamondClose.update(delta)
                    lerpSlowmo.update(delta)
                    
                    // With both lerps at 0.5, the multiplier becomes 1 − 0.45 = 0.55 and the
                    // radius 4.5 − 0.5·2.5 = 3.25; at 1 they reach 0.1 and 2.0.
                    engine.bulletTimeMultiplier = 1f - lerpSlowmo.apply() * 0.9f
                    diamondDistance = initialDiamondDistance - lerpDiamondClose.apply() * (initialDiamondDistance - 2f)
                }

                DiamondState.BACKTOSPEED -> {
                    diamonds.forEach {
                        it.speed = 0.3f
                        it.opacitySpeed = 1f
                    }

                    lerpSlowmoBackToNormal.update(delta)
                    lerpDiamondBackToNormal.update(delta)
                    // This mirrors SLOWMO: at apply 0 the multiplier is 0.1 and at apply 1 it is
                    // 1.0.
                    engine.bulletTimeMultiplier = 0.1f + lerpSlowmoBackToNormal.apply() * 0.9f
                    // Widens the orbit radius from 2.0 back to 4.5.
                    diamondDistance = 2f + lerpDiamondBackToNormal.apply() * (initialDiamondDistance - 2f)
                }


                DiamondState.BLINK -> {
                    diamonds.forEach {
                        it.enableDimming = true
                    }
                }

                DiamondState.LOGO -> {
                    lerpDemopaja.enabled = true
                    // Advances with the delta that ignores bullet time, so the five-second logo
                    // fade runs at real speed even during slow motion.
                    lerpDemopaja.update(engine.bulletTimeIgnoredDelta)
                    demoImage.alpha = lerpDemopaja.apply()
                }
            }
        }

        // y and z share sin(t), so the camera moves on a tilted ellipse with z always 4/3 of y; at
        // t = 0 it sits at (3.5, 0, 0).
        camPos.y = sin(engine.runningTime) * 3f
        camPos.z = sin(engine.runningTime) * 4f
        camPos.x = cos(engine.runningTime) * 3.5f



        // Rebuilt every frame from the new camera position, always looking at the origin with +Y
        // as up.
        worldMatrix = Matrix4f().lookAt(
            camPos,
            Vector3f(0f),
            Vector3f(0f, 1f, 0f)
        )
        globalAngle = engine.runningTime

        // Runs after diamondDistance has been set for this frame, so the diamonds use this frame's
        // radius.
        diamonds.forEach {d -> d.update(delta)}
        room.update(delta)
    }

    override fun render() {
        // Clears only the currently bound target; the room goes into sceneFramebuffer, and its
        // texture becomes the background that rend composites the diamonds over.
        GL11.glClear(GL_COLOR_BUFFER_BIT)
        sceneFramebuffer.begin()
        room.render(projectionMatrix, worldMatrix)
        sceneFramebuffer.end()

        rend(sceneFramebuffer.attachmentTexture())
    }
}
