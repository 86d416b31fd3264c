#version 440 core
in vec2 uv;
uniform sampler2D texture0;
out vec4 fragColor;
void main() {
    vec3 c = texture(texture0, uv).rgb;
    float luminance = dot(c, vec3(0.2126, 0.7152, 0.0722));
    fragColor = vec4(luminance > 0.7 ? c : vec3(0.0), 1.0);
}
