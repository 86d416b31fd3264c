package com.garbenor

import org.lwjgl.opengl.GL15.glGenBuffers

// One GL buffer and the attribute slot it feeds; an index buffer leaves the slot at 0.
class VBO(val index: Int = 0, val layoutNum: Int = 0, val size: Int = 0) {
    val id: Int = glGenBuffers()
}
