#version 440 core
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 wingOffset;
layout(location = 2) in float shading;
uniform int NUM_BIRDS;
uniform float birdAnimation[25];
uniform vec4 birdPosition[25];
uniform mat4 birdMatrix[25];
uniform mat4 projectionMatrix;
uniform mat4 worldMatrix;
out float shade;
void main() {
    vec3 p = position + wingOffset * (birdAnimation[gl_InstanceID] * 2.0 - 1.0) * 0.5;
    gl_Position = projectionMatrix * worldMatrix * birdMatrix[gl_InstanceID] * vec4(p * 0.4, 1.0);
    shade = shading;
}
