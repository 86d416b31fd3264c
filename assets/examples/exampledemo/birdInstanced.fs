#version 440 core
in float shade;
uniform vec4 col;
out vec4 fragColor;
void main() {
    fragColor = vec4(col.rgb * shade, 1.0);
}
