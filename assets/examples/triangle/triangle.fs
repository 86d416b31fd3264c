#version 440 core
uniform vec4 col;
out vec4 fragColor;
void main() {
    fragColor = col;
}
