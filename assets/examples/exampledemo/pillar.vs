#version 440 core
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoord;
layout(location = 2) in vec3 normal;
uniform mat4 projectionMatrix;
uniform mat4 worldMatrix;
uniform mat4 modelMatrix;
out vec2 uv;
out vec3 fragPos;
out vec3 fragNormal;
void main() {
    vec4 p = modelMatrix * vec4(position, 1.0);
    fragPos = p.xyz;
    fragNormal = mat3(modelMatrix) * normal;
    uv = texCoord;
    gl_Position = projectionMatrix * worldMatrix * p;
}
