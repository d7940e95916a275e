#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float WaveProgress;
uniform float BarrierMode;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // An expanding shock ring; the barrier burst draws it thicker.
    float width = mix(0.08, 0.16, clamp(BarrierMode, 0.0, 1.0));
    float ring = 1.0 - smoothstep(0.0, width, abs(texCoord0.y - WaveProgress));
    float shimmer = 0.8 + 0.2 * sin(GameTime * 45.0 + texCoord0.x * 20.0);
    float alpha = ring * shimmer * (1.0 - WaveProgress);
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * vec3(1.0), color.a * alpha);
}
