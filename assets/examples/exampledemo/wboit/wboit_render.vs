#version 440 core
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoord;
layout(location = 2) in vec3 normal;
uniform mat4 uModelViewMatrix;
out vec2 uv;
out vec3 fragNormal;
void main() {
    uv = texCoord;
    fragNormal = normal;
    gl_Position = uModelViewMatrix * vec4(position, 1.0);
}
