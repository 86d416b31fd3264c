#version 440 core
in vec2 uv;
uniform sampler2D texture0;
out vec4 fragColor;
void main() {
    vec3 c = texture(texture0, uv).rgb;
    fragColor = vec4(c / (c + vec3(1.0)), 1.0);
}
