package com.garbenor

inline fun Bloom.renderWith(action: (Bloom) -> Unit) {
    if (enabled) {
        // When enabled, action draws into plain before render runs.
        plain.begin()
        action(this)
        plain.end()
        render()
    } else {
        action(this)
    }
}
