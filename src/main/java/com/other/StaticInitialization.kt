/*
 * Holds the fixed settings for the demo: virtual screen size, music and sync file paths, the
 * ordered list of scenes and the asset loading step. sceneList is a factory, so each call builds
 * new scene instances for the given engine. loadAssets registers named shaders through
 * Demo.addShader and queues textures on Demo.assetManager, and scenes fetch these by name or path.
 */
package com.other

import com.badlogic.gdx.graphics.Texture
import com.garbenor.BaseScene
import com.garbenor.Demo
import com.garbenor.GameEngine
import ktx.assets.load

object StaticInitialization {
    const val shader = "int main() {}"

    /**
     * Virtual resolution of 1366×768.
     */
    val virtualScreenWidth : Int = 1366
    val virtualScreenHeight : Int = 768

    val musicFileName = "examples/demo2020_fix.ogg"
    val musicSyncFileName = "examples/syncdata.txt"

    /**
     * Building StartTriangle makes GL calls in its init, so this must be invoked with a GL context
     * current. StartTriangle comes first and switches to Birds itself.
     */
    val sceneList : (engine: GameEngine) -> Array<BaseScene> = { engine ->
        arrayOf(
            StartTriangle(engine),
            Birds(engine),
            Tomb(engine),
        )
    }

    fun loadAssets() {
        val texturePaths = arrayOf (
            "examples/exampledemo/wines.png",
            "examples/exampledemo/gobbis.png",
            "examples/exampledemo/demopaja.png",
            "examples/leaf2.png",
        )

        // Names given here are the keys scenes pass to Demo.getShader.
        Demo.addShader("pillar", "examples/exampledemo/pillar.vs", "examples/exampledemo/pillar.fs")
        Demo.addShader("room", "examples/exampledemo/room.vs", "examples/exampledemo/room.fs")
        Demo.addShader("wboit_blend", "examples/nvidia/base_shade_vertex.glsl", "examples/nvidia/weighted_blend_fragment.glsl")
        Demo.addShader("wboit_combine", "examples/nvidia/base_vertex.glsl", "examples/nvidia/weighted_final_fragment.glsl")
        Demo.addShader("wboit_render2", "examples/exampledemo/wboit/wboit_render.vs", "examples/exampledemo/wboit/wboit_render.fs")
        Demo.addShader("wboit_combine2", "examples/exampledemo/wboit/wboit_combine.vs", "examples/exampledemo/wboit/wboit_combine.fs")
        Demo.addShader("image2D", "examples/image2D.vs", "examples/image2D.fs")
        Demo.addShader("screenPlain", "examples/screenPlain.vs", "examples/screenPlain.fs")
        Demo.addShader("model", "examples/model.vs", "examples/model.fs")
        Demo.addShader("hdr", "examples/hdr.vs", "examples/hdr.fs")
        Demo.addShader("extractBright", "examples/extractBright.vs", "examples/extractBright.fs")
        Demo.addShader("bloomBlur", "examples/blur.vs", "examples/blur.fs")
        Demo.addShader("bloomCombine", "examples/bloomCombine.vs", "examples/bloomCombine.fs")
        Demo.addShader("starfield", "examples/starfield.vs", "examples/starfield.fs")
        Demo.addShader("screenFader", "examples/screenFader.vs", "examples/screenFader.fs")

        // With libGDX's AssetManager, load only queues each texture; they are available after the
        // manager finishes loading.
        for (texturePath in texturePaths) {

            Demo.assetManager.load<Texture>(texturePath)
        }
    }
}
