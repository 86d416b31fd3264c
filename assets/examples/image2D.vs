#version 440 core
layout(location = 0) in vec2 position;
layout(location = 1) in vec2 texCoord;
uniform mat4 MVP;
out vec2 uv;
void main() {
    uv = texCoord;
    gl_Position = MVP * vec4(position, 0.0, 1.0);
}
