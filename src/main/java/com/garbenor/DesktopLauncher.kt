/*
 * Starts the desktop app: it reads the windowed flag from the arguments, configures the LWJGL3
 * window and GL context, and hands a GameEngine to the libGDX application.
 */
package com.garbenor

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

object DesktopLauncher {
    /**
     * The entry point of the desktop app.
     */
    @JvmStatic
    fun main(args: Array<String>) {

        println("-- Instanssi 2020 demopaja framework... maybe next year.            --")
        println("-- If Java throws an exception about FloatBuffers or flip() methods --")
        println("-- try running the JAR with JDK11 runtime instead of JDK8!          --")
        println("-- ...                                                              --")
        println("-- Use parameter \"-w\" for windowed mode.                          --")
        var fullscreen = true
        // Any argument that contains -w after trimming, such as --window, switches to windowed
        // mode; otherwise the app starts fullscreen.
        for(a in args) {
            if(a.trim().contains("-w"))
                fullscreen = false
        }
        val stencil = 8
        val depthBuffer = 16
        val config = Lwjgl3ApplicationConfiguration()
        // Asks for 8 bits per color channel, a 16-bit depth buffer, an 8-bit stencil buffer and no
        // multisample buffers.
        config.setBackBufferConfig(8, 8, 8, 8, depthBuffer, stencil, 0)
        config.setTitle("Demopaja NEXT")
        config.setWindowedMode(1366, 768)
        // Requests an OpenGL 4.4 context.
        config.useOpenGL3(true, 4, 4)

        val params = StartParams(fullscreen, "localhost", 9909)

        Lwjgl3Application(GameEngine(params), config)
    }
}
