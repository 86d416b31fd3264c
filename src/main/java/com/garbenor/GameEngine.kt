/*
 * GameEngine is the libGDX application listener that loads the music sync data and assets, then
 * builds the viewport, projection, cursor, bloom and fader, and finally the scenes, which it
 * stores by their class. create() runs once; after that, render() runs each frame. It advances the
 * lights, the music and the fader, then updates and draws the active scene, and draws the fader
 * over it. changeScene() swaps the active scene and its input processor, and sets a flag that
 * skips one render of the new scene. Key releases toggle pause or bloom, cycle scenes, or reset
 * the active scene.
 */
package com.garbenor

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.mygdx.game.MusicSync
import com.other.StaticInitialization
import kotlin.reflect.KClass
import ktx.assets.DelayedAsset
import org.joml.Matrix4f

class GameEngine(val startParams: StartParams) : ApplicationListener, InputProcessor {
    private var paused = false
    private var sceneChanged = false
    lateinit var music: MusicSync
    lateinit var bloom: Bloom
        private set

    var networkLights: NetworkLights? = null

    /**
     * Scenes are keyed by their runtime class, so adding a second scene of the same class replaces
     * the first; iteration follows hash order, not insertion order.
     */
    private val scenes: MutableMap<KClass<out BaseScene>, BaseScene> = hashMapOf()

    private val dummyScene = DummyScene(this)
    private lateinit var activeScene: BaseScene

    lateinit var orthographicProjection: Matrix4f

    lateinit var viewport: Viewport

    fun songPosition() = music.position()

    override fun create() {
        if (startParams.fullscreen) Gdx.graphics.setFullscreenMode(Gdx.graphics.displayMode)

        inputMultiplexer.addProcessor(this)
        Gdx.input.inputProcessor = inputMultiplexer

        // load text sync file asset.
        Demo.assetManager.setLoader(TextFile::class.java, TextLoader(InternalFileHandleResolver()))
        val musicSyncData: DelayedAsset<TextFile> = DelayedAsset(
            Demo.assetManager,
            AssetDescriptor<TextFile>(StaticInitialization.musicSyncFileName, TextFile::class.java)
        )
        var musicfile = StaticInitialization.musicFileName
        // load music asset.
        val musicAsset: DelayedAsset<Music> =
            DelayedAsset(Demo.assetManager, AssetDescriptor<Music>(musicfile, Music::class.java))

        // create music sync.
        music = MusicSync(musicSyncData.asset.text!!, Demo.assetManager, musicfile)
        music.volume(0.8f)

        // load assets.
        StaticInitialization.loadAssets()
        Demo.assetManager.finishLoading()

        // attempt to connect to light server.
        if (startParams.networkAddress.isNotEmpty()) {
            try {
                networkLights = NetworkLights(startParams.networkPort, startParams.networkAddress)
                networkLights?.dropAmount = 45
            } catch (e: Exception) {
                Gdx.app.log("debug", "Light server not found. Lights disabled.")
            }
        }

        viewport = FitViewport(
            StaticInitialization.virtualScreenWidth.toFloat(),
            StaticInitialization.virtualScreenHeight.toFloat()
        )

        val cursorPixmap = Pixmap(Gdx.files.internal("cursor.png"))
        Gdx.graphics.setCursor(Gdx.graphics.newCursor(cursorPixmap, 0, 0))
        // The cursor keeps a copy of its own, so the pixmap is released.
        cursorPixmap.dispose()

        // Orthographic mapping with the origin at bottom-left: x runs 0..worldWidth, y runs
        // 0..worldHeight, depth runs -1..1.
        orthographicProjection = Matrix4f().ortho(0f, viewport.worldWidth, 0f, viewport.worldHeight,
            -1f, 1f
        )

        screenQuad = ScreenQuad()
        screenFader = ScreenFader(this)

        bloom = Bloom(this)

        // initialize scenes
        val scenes = StaticInitialization.sceneList(this)
        scenes.forEach {
            it.create()
            addScene(it)
        }

        // The local list, not the map, picks the first scene; since nothing came before it, a
        // fresh DummyScene is passed as the previous scene.
        activeScene = if (scenes.isEmpty()) dummyScene else scenes.first()
        activeScene.reset()
        activeScene.onEnter(DummyScene(this))
    }

    /**
     * For a 1920x1080 virtual screen this gives 1.777...
     */
    fun aspectRatio() = viewport.worldWidth / viewport.worldHeight

    fun addScene(scene: BaseScene) {
        this.scenes[scene::class] = scene
    }

    /**
     * Order matters: the old scene sees onExit with its successor, the new one sees onEnter with
     * its predecessor, and only the current scene is kept in the multiplexer. Unknown classes
     * throw.
     */
    fun changeScene(to: KClass<out BaseScene>, resetNextScene: Boolean = false) {
        val nextScene = scenes[to]
        if (nextScene != null) {
            activeScene.onExit(nextScene)
            inputMultiplexer.removeProcessor(activeScene)

            val lastScene = activeScene
            activeScene = nextScene
            // this handles instances where we want to reset the upcoming nextScene.
            if (resetNextScene) activeScene.reset()
            activeScene.onEnter(lastScene)
            inputMultiplexer.addProcessor(activeScene)
            sceneChanged = true
        } else {
            throw Exception("Cannot change to $to scene. Did you load it?")
        }
    }

    /**
     * With entries [A,B,C] and B active, the loop consumes A and B, so C comes next. With C
     * active, the iterator is exhausted and wraps to A. With one scene, the loop is skipped and
     * that same scene is reset. With none, next() throws NoSuchElementException.
     */
    fun nextScene() {
        // advance past the active scene, wrapping around to the first one
        val itr = scenes.entries.iterator()
        while (itr.hasNext() && scenes.size > 1) {
            if (itr.next().value == scenes[activeScene::class]) break
        }

        val nextScene = if (itr.hasNext()) itr.next().value else scenes.entries.iterator().next().value

        changeScene(nextScene::class, resetNextScene = true)
    }

    override fun render() {
        // Scenes get scaled time, while bulletTimeIgnoredDelta keeps the raw frame time: a
        // multiplier of 0.5 on a 0.016 s frame gives 0.008.
        val delta = Gdx.graphics.deltaTime * bulletTimeMultiplier
        bulletTimeIgnoredDelta = Gdx.graphics.deltaTime
        runningTime += delta

        networkLights?.update(delta)
        music.update()
        screenFader.update(delta)

        // Pause freezes only scene updates; lights, music and fader keep running, and the scene is
        // still drawn.
        if (!paused) activeScene.update(delta)
        // The frame that follows a scene change skips drawing once, then clears the flag.
        if (!sceneChanged) activeScene.render()
        else sceneChanged = false

        screenFader.render()

        viewport.apply()

        if (Gdx.input.isKeyPressed(Keys.ESCAPE)) Gdx.app.exit()
    }

    /**
     * Returning true for every key stops the multiplexer here, so later processors never receive
     * keyUp.
     */
    override fun keyUp(keycode: Int): Boolean {
        when (keycode) {
            Keys.SPACE -> paused = !paused
            Keys.F5 -> {
                nextScene()
            }
            Keys.B -> {
                bloom.enabled = !bloom.enabled
            }
            Keys.F1 -> {
                activeScene.reset()
            }
        }
        return true
    }

    fun virtualWidth() = StaticInitialization.virtualScreenWidth
    fun virtualHeight() = StaticInitialization.virtualScreenHeight

    override fun pause() {}
    override fun resume() {}
    /**
     * The viewport must learn the new window size before the scene resizes and the viewport is
     * applied.
     */
    override fun resize(width: Int, height: Int) {
        viewport.update(width, height)
        activeScene.resize(width, height)
        viewport.apply()
    }
    override fun dispose() {
        Demo.dispose()
    }

    /**
     * These return false so that the multiplexer passes the events on to the active scene.
     */
    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int) = false
    override fun mouseMoved(screenX: Int, screenY: Int) = false
    override fun keyTyped(character: Char) = false
    override fun scrolled(amountX: Float, amountY: Float) = false
    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int) = false
    override fun keyDown(keycode: Int) = false
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int) = false

    /**
     * Initialized at construction, so the multiplexer exists before create() adds processors to
     * it.
     */
    val inputMultiplexer = InputMultiplexer()
    var runningTime = 0f
    /**
     * 1 means normal speed; values below 1 slow down everything fed by render()'s scaled delta.
     */
    var bulletTimeMultiplier = 1f
    var bulletTimeIgnoredDelta = 0f
    val virtualScreenWidth = StaticInitialization.virtualScreenWidth
    val virtualScreenHeight = StaticInitialization.virtualScreenHeight
    private val cameraDepth = 10f
    lateinit var screenQuad: ScreenQuad
    lateinit var screenFader: ScreenFader
}
