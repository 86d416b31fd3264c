#version 440 core
layout(location = 0) in vec4 position;
layout(location = 1) in vec4 color;
layout(location = 2) in float rotation;
uniform mat4 projectionMatrix;
uniform vec2 screenSize;
uniform float time;
out vec4 starColor;
out float starRotation;
out float fade;
void main() {
    float z = mod(position.z - time * 20.0, 100.0);
    gl_Position = projectionMatrix * vec4(position.xy, -z - 1.0, 1.0);
    gl_PointSize = clamp(screenSize.y * 2.0 / (z + 1.0), 1.0, 64.0);
    starColor = color;
    starRotation = rotation;
    fade = clamp((100.0 - z) / 30.0, 0.0, 1.0);
}
