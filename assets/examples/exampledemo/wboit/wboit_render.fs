#version 440 core
in vec2 uv;
in vec3 fragNormal;
uniform sampler2D texture0;
uniform float uAlpha;
uniform float uDepthScale;
uniform vec3 colorAdd;
layout(location = 0) out vec4 accum;
layout(location = 1) out vec4 revealage;
void main() {
    float shade = 0.7 + 0.3 * abs(normalize(fragNormal).z);
    vec3 color = (texture(texture0, uv).rgb + colorAdd) * shade;
    float a = clamp(uAlpha, 0.0, 1.0);
    float w = clamp(pow(min(1.0, a * 10.0) + 0.01, 3.0) * 1e8 * pow(1.0 - gl_FragCoord.z * 0.9 * uDepthScale, 3.0), 1e-2, 3e3);
    accum = vec4(color * a, a) * w;
    revealage = vec4(a);
}
