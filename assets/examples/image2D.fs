#version 440 core
in vec2 uv;
uniform sampler2D texture; // this name hides texture(), so textureLod is used
uniform float alpha;
out vec4 fragColor;
void main() {
    vec4 c = textureLod(texture, uv, 0.0);
    fragColor = vec4(c.rgb * c.a * alpha, c.a * alpha);
}
