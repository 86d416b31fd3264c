#version 440 core
in vec3 fragNormal;
uniform float uAlpha;
uniform float uDepthScale;
layout(location = 0) out vec4 accum;
layout(location = 1) out vec4 revealage;
void main() {
    float shade = 0.4 + 0.6 * abs(normalize(fragNormal).z);
    vec3 color = vec3(0.7, 0.75, 0.9) * shade;
    float a = clamp(uAlpha, 0.0, 1.0);
    float w = clamp(pow(min(1.0, a * 10.0) + 0.01, 3.0) * 1e8 * pow(1.0 - gl_FragCoord.z * 0.9 * uDepthScale, 3.0), 1e-2, 3e3);
    accum = vec4(color * a, a) * w;
    revealage = vec4(a);
}
