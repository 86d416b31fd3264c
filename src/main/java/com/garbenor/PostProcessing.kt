package com.garbenor

inline fun Bloom.renderWith(action: (Bloom) -> Unit) {
    if (enabled) {
        // as throws if plain is not a Framebuffer. When enabled, action draws into it before
        // render runs.
        val fbo = plain as Framebuffer
        fbo.begin()
        action(this)
        fbo.end()
        render()
    } else {
        action(this)
    }
}
