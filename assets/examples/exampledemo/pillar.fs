#version 440 core
in vec2 uv;
in vec3 fragPos;
in vec3 fragNormal;
uniform sampler2D texture0;
uniform vec3 viewPos;
uniform vec3 lightPos;
uniform vec4 externalColor;
uniform int lines;
out vec4 fragColor;
void main() {
    vec3 n = normalize(fragNormal);
    vec3 l = normalize(lightPos - fragPos);
    vec3 h = normalize(l + normalize(viewPos - fragPos));
    vec4 c = texture(texture0, uv) * externalColor;
    float light = 0.3 + 0.7 * max(dot(n, l), 0.0);
    float spec = 0.3 * pow(max(dot(n, h), 0.0), 32.0);
    if (lines != 0 && fract(uv.y * 10.0) < 0.5) c.rgb *= 0.5;
    fragColor = vec4(c.rgb * light + spec, c.a);
}
