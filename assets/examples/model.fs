#version 440 core
in vec2 uv;
in vec3 fragNormal;
uniform sampler2D texture0;
out vec4 fragColor;
void main() {
    vec4 c = texture(texture0, uv);
    float light = 0.3 + 0.7 * max(dot(normalize(fragNormal), normalize(vec3(0.5, 1.0, 0.7))), 0.0);
    fragColor = vec4(c.rgb * light, c.a);
}
