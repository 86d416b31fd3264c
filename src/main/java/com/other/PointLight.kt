/*
 * Holds one point light's position, colours and three attenuation terms, and uploads them to a
 * shader. The same seven fields go either into one element of a uniform struct array or into a
 * single named struct. The terms are mutable, so owners such as Diamond can change them between
 * uploads.
 */
package com.other

import com.garbenor.ShaderProgram
import org.joml.Vector3f

class PointLight(
        val position: Vector3f = Vector3f(0.0f),
        var constant: Float = 0.0f,
        var linear: Float = 0.0f,
        var quadratic: Float = 0.0f,
        val ambient: Vector3f = Vector3f(0.0f),
        val diffuse: Vector3f = Vector3f(0.0f),
        val specular: Vector3f = Vector3f(0.0f)) {


    /**
     * With "lights" and index 2, this sets names such as "lights[2].linear", so the shader must
     * declare a struct array with these field names.
     */
    fun setUniformsArray(shader: ShaderProgram, uniformArrayName: String, index: Int) {
        shader.setUniform("$uniformArrayName[$index].position", position)
        shader.setUniform("$uniformArrayName[$index].constant", constant)
        shader.setUniform("$uniformArrayName[$index].linear", linear)
        shader.setUniform("$uniformArrayName[$index].quadratic", quadratic)
        shader.setUniform("$uniformArrayName[$index].ambient", ambient)
        shader.setUniform("$uniformArrayName[$index].diffuse", diffuse)
        shader.setUniform("$uniformArrayName[$index].specular", specular)
    }

    /**
     * This is the non-array form: "light" gives names such as "light.quadratic".
     */
    fun setUniforms(shader: ShaderProgram, name: String) {
        shader.setUniform("$name.position", position)
        shader.setUniform("$name.constant", constant)
        shader.setUniform("$name.linear", linear)
        shader.setUniform("$name.quadratic", quadratic)
        shader.setUniform("$name.ambient", ambient)
        shader.setUniform("$name.diffuse", diffuse)
        shader.setUniform("$name.specular", specular)
    }
}
