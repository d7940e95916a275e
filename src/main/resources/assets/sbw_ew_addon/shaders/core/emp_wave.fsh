#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float WaveProgress;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // A ring travelling outward across V with the wave's progress, shimmering over time.
    float ring = 1.0 - smoothstep(0.0, 0.12, abs(texCoord0.y - WaveProgress));
    float shimmer = 0.75 + 0.25 * sin(GameTime * 40.0 + texCoord0.x * 25.0);
    float alpha = ring * shimmer * (1.0 - WaveProgress * 0.6);
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * vec3(1.0), color.a * alpha);
}
