/*
 * A framebuffer that also carries a shader and a ScreenQuad; disposing it releases the
 * framebuffer's resources first, then the quad.
 */
package com.garbenor

import org.lwjgl.system.MemoryStack

class RenderableFramebuffer (
    engine: GameEngine,
    width: Int,
    height: Int,
    textureInitializer: (framebuffer: Framebuffer, stack: MemoryStack) -> Unit,
    val shader: ShaderProgram
) : Framebuffer(engine, width, height, textureInitializer) {

    var quad: ScreenQuad = ScreenQuad()

    override fun dispose() {
        super.dispose()
        this.quad.dispose()
    }

}
