#version 440 core
in vec2 uv;
uniform sampler2DRect ColorTex0;
uniform sampler2DRect ColorTex1;
uniform sampler2D BackgroundScene;
uniform vec3 uBackgroundColor;
out vec4 fragColor;
void main() {
    ivec2 p = ivec2(uv * vec2(textureSize(ColorTex0)));
    vec4 accum = texelFetch(ColorTex0, p);
    float r = texelFetch(ColorTex1, p).r;
    vec3 average = accum.rgb / max(accum.a, 1e-5);
    vec3 background = texture(BackgroundScene, uv).rgb + uBackgroundColor;
    fragColor = vec4(mix(average, background, r), 1.0);
}
