#version 440 core
struct PointLight {
    vec3 position;
    float constant;
    float linear;
    float quadratic;
    vec3 ambient;
    vec3 diffuse;
    vec3 specular;
};
in vec2 uv;
in vec3 fragPos;
in vec3 fragNormal;
uniform sampler2D texture0;
uniform vec3 viewPos;
uniform PointLight lights[4];
out vec4 fragColor;
void main() {
    vec3 v = normalize(viewPos - fragPos);
    vec3 n = normalize(fragNormal);
    if (dot(n, v) < 0.0) n = -n; // face the viewer inside the box
    vec3 result = vec3(0.0);
    for (int i = 0; i < 4; i++) {
        vec3 d = lights[i].position - fragPos;
        float dist = length(d);
        vec3 l = d / dist;
        float spec = pow(max(dot(n, normalize(l + v)), 0.0), 32.0);
        float att = 1.0 / (lights[i].constant + lights[i].linear * dist + lights[i].quadratic * dist * dist);
        result += (lights[i].ambient + lights[i].diffuse * max(dot(n, l), 0.0) + lights[i].specular * spec) * att;
    }
    fragColor = vec4(result * texture(texture0, uv).rgb, 1.0);
}
