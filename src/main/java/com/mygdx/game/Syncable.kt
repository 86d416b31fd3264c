/*
 * Callback that MusicSync calls when an event with its tag is reached.
 */
package com.mygdx.game

interface Syncable {
    fun sync()
}
