package com.garbenor

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.utils.Disposable
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL30

abstract class BaseScene : ApplicationListener, InputProcessor {

    /**
     * This is where you should initialize all polygon objects, textures and other
     * heavyweight resources to GPU memory.
     */
    override fun create() {}

    /**
     * Initialize all your variables here.
     * The scene might be transited on and off multiple times, so it needs to reset.
     */
    abstract fun reset()

    /**
     * BaseScene.update() updates objects being managed by the scene.
     */
    abstract fun update(delta: Float)

    /**
     * Use it for pausing/hiding audio, disabling gamepad or other peripherals etc.
     */
    override fun pause() {}

    /**
     * Use it for resuming/unhiding audio, enabling gamepad or other peripherals etc.
     */
    override fun resume() {}

    /**
     * Resize rendered view. This should update the viewport size.
     */
    override fun resize(width: Int, height: Int) {}

    /**
     * Disposes all VAOs managed by this scene.
     */
    override fun dispose() {
        // Each VAO's dispose also deletes the GL buffers of its attached VBOs, so those buffers
        // must not be deleted again elsewhere.
        for(vao in vaoMap.values) {
            vao.dispose()
        }
    }

    /**
     * This is called on the entering scene.
     * Default functionality adds BaseScene as the InputProcessor of the game engine.
     * This needs to happen also in overriding functions if you plan to use InputProcessor
     * in the overriding scene.
     */
    open fun onEnter(from: BaseScene) {
        // Nothing in BaseScene removes this processor. An overriding onExit must do that, or the
        // scene keeps getting input after it has left.
        engine.inputMultiplexer.addProcessor(this)
    }

    /**
     * This function is called when exiting from this scene.
     * Should remove self (this BaseScene) from InputMultiplexer if it was added in [onEnter].
     */
    open fun onExit(to: BaseScene) {}

    /**
     * Returning false passes the event on to the next processor in the multiplexer, so a scene
     * only consumes events it overrides.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean { return false }
    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean { return false }
    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean { return false }
    override fun mouseMoved(screenX: Int, screenY: Int): Boolean { return false}
    override fun scrolled(amountX: Float, amountY: Float): Boolean { return false }
    override fun keyTyped(character: Char): Boolean { return false }
    override fun keyUp(keycode: Int): Boolean { return false }
    override fun keyDown(keycode: Int): Boolean{ return false }
    abstract val engine: GameEngine

    private val vaoMap = hashMapOf<String, VAO>()

    /**
     * The default id calls glGenVertexArrays, so a VAO can only be constructed while a GL context
     * is current.
     */
    class VAO(val id: Int = GL30.glGenVertexArrays()) : Disposable {
        var bound = false
        val vboMap = hashMapOf<VBOType, VBO>()

        fun attachVBO(type: VBOType, vbo: VBO, overwrite: Boolean = false) : VBO {
            // Attaching a second VBO of the same type throws unless overwrite is set. With
            // overwrite, the new VBO replaces the old one in the map.
            if(!overwrite && vboMap[type] != null)
                throw Exception("VBO with this type already exist in this VAO! Use overwrite flag if you really mean to overwrite it!")
            vboMap[type] = vbo
            return vbo
        }

        fun getVBO(type: VBOType) : VBO {
            return vboMap[type] ?: throw Exception("workshop.VBO does not exist!")
        }

        // The bound flag only tracks calls through this object. Binding another vertex array
        // directly leaves it true.
        fun bind() {
            GL30.glBindVertexArray(id)
            bound = true
        }

        fun unbind() {
            GL30.glBindVertexArray(0)
            bound = false
        }

        // Deletes every attached buffer before the array itself. The map is not cleared.
        override fun dispose() {
            for (vbo in vboMap.values) {
                GL15.glDeleteBuffers(vbo.id)
            }
            GL30.glDeleteVertexArrays(this.id)
        }
    }
}
