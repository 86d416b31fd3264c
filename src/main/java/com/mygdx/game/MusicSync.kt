package com.mygdx.game

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.audio.Music

/**
 * Plays the track and calls the syncables of each tagged event once the track has passed its
 * time. syncData holds one event a line: the time in seconds and the tag, e.g. "15.50 FF02".
 */
class MusicSync(syncData: String, assetManager: AssetManager, musicFile: String) {
    private class Event(val time: Float, val tag: String)

    private val events = syncData.lines().map { it.trim() }.filter { it.isNotEmpty() }.map {
        val (time, tag) = it.split(Regex("\\s+"))
        Event(time.toFloat(), tag)
    }.sortedBy { it.time }

    private val syncs = hashMapOf<String, MutableList<Syncable>>()
    private val music: Music
    private var nextEvent = 0
    private var lastPosition = 0f

    init {
        assetManager.load(musicFile, Music::class.java)
        music = assetManager.finishLoadingAsset(musicFile)
        music.play()
    }

    val isPlaying get() = music.isPlaying

    fun volume(v: Float) {
        music.volume = v
    }

    fun position() = music.position

    fun play(timestamp: Timestamp) {
        music.play()
        music.position = timestamp.seconds
    }

    fun addSync(syncable: Syncable, tag: String) {
        syncs.getOrPut(tag) { mutableListOf() }.add(syncable)
    }

    fun update() {
        val position = position()
        // After a jump back the events from the new position on are due again.
        if (position < lastPosition) {
            nextEvent = events.indexOfFirst { it.time >= position }.let { if (it < 0) events.size else it }
        }
        while (nextEvent < events.size && events[nextEvent].time <= position) {
            syncs[events[nextEvent].tag]?.forEach { it.sync() }
            nextEvent++
        }
        lastPosition = position
    }
}
