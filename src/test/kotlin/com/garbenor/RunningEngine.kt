package com.garbenor

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import org.junit.jupiter.api.BeforeAll
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Runs GameEngine in a window the way DesktopLauncher does, on a thread of its own, and runs test
 * code on its render thread. Each test class has its own JVM, so one engine a class.
 */
object RunningEngine {
    lateinit var engine: GameEngine
    lateinit var thread: Thread
    @Volatile var failure: Throwable? = null

    fun start(params: StartParams = StartParams(false, "", 9909)): GameEngine {
        engine = GameEngine(params)
        thread = Thread {
            val config = Lwjgl3ApplicationConfiguration()
            config.setBackBufferConfig(8, 8, 8, 8, 16, 8, 0)
            config.setWindowedMode(1366, 768)
            config.useOpenGL3(true, 4, 4)
            Lwjgl3Application(engine, config)
        }
        thread.isDaemon = true
        thread.setUncaughtExceptionHandler { _, e -> failure = e }
        thread.start()
        while (Gdx.app == null) Thread.sleep(50)
        gl { }
        return engine
    }

    fun <T> gl(action: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try {
                result.complete(action())
            } catch (e: Throwable) {
                result.completeExceptionally(e)
            }
        }
        repeat(1200) {
            failure?.let { throw AssertionError("engine stopped", it) }
            if (result.isDone) return result.get()
            Thread.sleep(50)
        }
        return result.get(0, TimeUnit.SECONDS)
    }

    // Waits while the engine draws frames of its own.
    fun frames(seconds: Float) = Thread.sleep((seconds * 1000).toLong())

    // RGB of a pixel of what was just drawn, 0..255.
    fun pixel(x: Int, y: Int): IntArray {
        val buffer = BufferUtils.createByteBuffer(4)
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer)
        return IntArray(3) { buffer.get(it).toInt() and 0xff }
    }
}

// The RGB of every pixel of the window, 0xRRGGBB.
fun frame(): IntArray {
    val buffer = BufferUtils.createByteBuffer(1366 * 768 * 4)
    GL11.glReadPixels(0, 0, 1366, 768, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer)
    return IntArray(1366 * 768) { buffer.getInt(it * 4) ushr 8 }
}

// A test class whose tests share one engine, started before them.
abstract class EngineTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun startEngine() {
            RunningEngine.start()
        }
    }
}
