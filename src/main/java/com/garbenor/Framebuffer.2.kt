package com.garbenor

inline fun RenderableFramebuffer.render(action: (RenderableFramebuffer) -> Unit) {
    shader.bind()
    // Runs while the shader is bound, so uniforms set here apply to the quad draw.
    action(this)
    quad.render()

    shader.unbind()
}

inline fun Framebuffer.renderOnThis(action: (Framebuffer) -> Unit) {
    begin()
    action(this)
    end()
}
