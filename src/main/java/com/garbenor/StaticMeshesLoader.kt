/*
 * Imports a model through Assimp, triangulated, with smooth normals and merged identical vertices,
 * and copies each mesh into a Mesh. The vertex data goes into separate arrays or is interleaved at
 * eight floats a vertex. Materials are built first so that each mesh can take its own by index.
 * The Assimp scene is released only after every mesh has been copied out.
 */
package com.garbenor

import com.badlogic.gdx.graphics.Texture
import org.lwjgl.assimp.AIMaterial
import org.lwjgl.assimp.AIMesh
import org.lwjgl.assimp.AIString
import org.lwjgl.assimp.Assimp.aiGetErrorString
import org.lwjgl.assimp.Assimp.aiGetMaterialTexture
import org.lwjgl.assimp.Assimp.aiImportFile
import org.lwjgl.assimp.Assimp.aiProcess_GenSmoothNormals
import org.lwjgl.assimp.Assimp.aiProcess_JoinIdenticalVertices
import org.lwjgl.assimp.Assimp.aiProcess_Triangulate
import org.lwjgl.assimp.Assimp.aiReleaseImport
import org.lwjgl.assimp.Assimp.aiTextureType_DIFFUSE
import java.nio.FloatBuffer
import java.nio.IntBuffer

object StaticMeshesLoader {
    enum class VBOMode {
        Interleaved,
        Packed
    }

    /**
     * One Mesh per model mesh, each with its Material; the diffuse textures are read from
     * texturesDir.
     */
    fun load(resourcePath: String, texturesDir: String, vboMode: VBOMode = VBOMode.Packed): Array<Mesh?> {
        // aiImportFile gives null on failure, so the exception carries both the path and Assimp's
        // error string.
        val scene = aiImportFile(resourcePath,
            aiProcess_Triangulate or aiProcess_GenSmoothNormals or aiProcess_JoinIdenticalVertices)
            ?: throw Exception("Error loading model $resourcePath: ${aiGetErrorString()}")

        val materials = Array(scene.mNumMaterials()) { i ->
            val aiMaterial = AIMaterial.create(scene.mMaterials()!!.get(i))
            AIString.calloc().use { path ->
                aiGetMaterialTexture(aiMaterial, aiTextureType_DIFFUSE, 0, path,
                    null as IntBuffer?, null, null as FloatBuffer?, null, null, null)
                // An empty path means the material has no diffuse texture, so its Material keeps a
                // null texture.
                val file = path.dataString()
                Material(if (file.isEmpty()) null else Texture("$texturesDir/$file"))
            }
        }

        val meshes = Array<Mesh?>(scene.mNumMeshes()) { i ->
            val aiMesh = AIMesh.create(scene.mMeshes()!!.get(i))
            val count = aiMesh.mNumVertices()
            val positions = FloatArray(count * 3)
            val textCoords = FloatArray(count * 2)
            val normals = FloatArray(count * 3)
            // Only the first UV channel is read; a mesh without one keeps zero texture
            // coordinates.
            val uvs = aiMesh.mTextureCoords(0)
            for (v in 0 until count) {
                val p = aiMesh.mVertices().get(v)
                val n = aiMesh.mNormals()!!.get(v)
                positions[v * 3] = p.x(); positions[v * 3 + 1] = p.y(); positions[v * 3 + 2] = p.z()
                normals[v * 3] = n.x(); normals[v * 3 + 1] = n.y(); normals[v * 3 + 2] = n.z()
                if (uvs != null) {
                    textCoords[v * 2] = uvs.get(v).x(); textCoords[v * 2 + 1] = uvs.get(v).y()
                }
            }
            // Joins the indices of all faces, in face order, into one index array.
            val indices = aiMesh.mFaces().flatMap { face ->
                val faceIndices = face.mIndices()
                List(face.mNumIndices()) { faceIndices.get(it) }
            }.toIntArray()

            val mesh = if (vboMode == VBOMode.Packed) Mesh(positions, textCoords, normals, indices)
            else Mesh(FloatArray(count * 8) { f ->
                val v = f / 8
                when (val k = f % 8) {
                    0, 1, 2 -> positions[v * 3 + k]
                    3, 4 -> textCoords[v * 2 + k - 3]
                    else -> normals[v * 3 + k - 5]
                }
            }, 8, indices)
            // getOrNull leaves the material null when the index is out of range.
            mesh.material = materials.getOrNull(aiMesh.mMaterialIndex())
            mesh
        }
        // The AI structures read above live inside the scene, so it is released only once
        // everything has been copied into Kotlin arrays.
        aiReleaseImport(scene)
        return meshes
    }
}
