package com.garbenor

import com.badlogic.gdx.utils.Disposable

// Object composed of a Mesh
class MeshObject(var mesh: Mesh) : Entity(), Disposable {
    /**
     * This releases the mesh's GL objects, including for any other user of the same mesh.
     */
    override fun dispose() {
        mesh.dispose()
    }
}
