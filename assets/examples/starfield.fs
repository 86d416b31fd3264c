#version 440 core
in vec4 starColor;
in float starRotation;
in float fade;
uniform sampler2D starTexture;
out vec4 fragColor;
void main() {
    float s = sin(starRotation);
    float c = cos(starRotation);
    vec2 p = mat2(c, s, -s, c) * (gl_PointCoord - 0.5) + 0.5;
    fragColor = texture(starTexture, p) * starColor * vec4(1.0, 1.0, 1.0, fade);
}
