/*
 * Lets libGDX's AssetManager load a file as a TextFile by reading its whole contents into a string
 * on the loading thread.
 */
package com.garbenor

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array

class TextLoader(resolver: FileHandleResolver) :
    SynchronousAssetLoader<TextFile, AssetLoaderParameters<TextFile>>(resolver) {

    override fun load(manager: AssetManager, fileName: String, file: FileHandle, parameter: AssetLoaderParameters<TextFile>?) =
        TextFile(file.readString())

    /**
     * Null tells AssetManager that no other assets have to be loaded before this one.
     */
    override fun getDependencies(fileName: String, file: FileHandle, parameter: AssetLoaderParameters<TextFile>?): Array<AssetDescriptor<Any>>? = null
}
