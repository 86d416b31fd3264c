#version 440 core
in vec2 uv;
uniform sampler2D scene;
uniform sampler2D bloomBlur;
uniform float exposure;
out vec4 fragColor;
void main() {
    vec3 c = texture(scene, uv).rgb + texture(bloomBlur, uv).rgb;
    fragColor = vec4(c, 1.0);
}
