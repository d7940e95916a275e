#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float PlumeIntensity;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // A plume fading along its length (V), flickering over time.
    float flicker = 0.8 + 0.2 * sin(GameTime * 50.0 + texCoord0.x * 12.0);
    float alpha = (1.0 - texCoord0.y) * flicker * clamp(PlumeIntensity, 0.0, 1.0);
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * vec3(1.0), color.a * alpha);
}
