/*
 * Holds shared state: an asset manager and a registry of shader programs keyed by name, filled by
 * addShader, read by getShader and released by dispose.
 */
package com.garbenor

import com.badlogic.gdx.assets.AssetManager

object Demo {

    const val DEBUG = !true
    const val strictUniforms = !true

    val assetManager = AssetManager()

    private val shaders = hashMapOf<String, ShaderProgram>()

    private fun notLoadedEx(type: String, name: String) : Nothing
            = throw Exception("$type ($name) has not been loaded!")

    fun getShader(name: String) : ShaderProgram = shaders[name] ?: notLoadedEx("Shader", name)

    fun shaderExists(name: String) : Boolean = (shaders[name] != null)

    fun addShader(shaderName: String, vertexShader: String, fragmentShader: String) {
        // A duplicate name throws instead of replacing, so each name keeps the first program
        // registered under it.
        if(shaders[shaderName] != null) throw Exception("You are trying to add 2 shaders with a same name key! ($shaderName)")

        shaders[shaderName] = ShaderProgram(vertexShader, fragmentShader)
    }

    fun dispose() {
        for(s in shaders.values)
            s.cleanup()
    }
}
