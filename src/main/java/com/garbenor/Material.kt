/*
 * Holds a mesh's diffuse texture, or null when its model names none.
 */
package com.garbenor

import com.badlogic.gdx.graphics.Texture

class Material(var texture: Texture? = null)
