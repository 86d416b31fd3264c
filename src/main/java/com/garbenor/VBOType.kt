/*
 * Keys a VAO's buffers; CombinedAll holds interleaved vertices and Index holds element indices.
 */
package com.garbenor

enum class VBOType {
    Position,
    Color,
    TextureUV,
    Normal,
    Index,
    Custom1,
    Custom2,
    CombinedAll
}
