package com.garbenor

enum class OpenGLDataType {
    Position,
    Color,
    TextureUV,
    Normals,
    Index,
    CombinedAll
}
