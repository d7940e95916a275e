#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float WaveProgress;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // A grid of cords over the quad, pulsing with the net's wave.
    vec2 cell = abs(fract(texCoord0 * 8.0) - 0.5);
    float cord = 1.0 - smoothstep(0.38, 0.5, 0.5 - min(cell.x, cell.y));
    float pulse = 0.7 + 0.3 * sin(GameTime * 20.0 + WaveProgress * 6.2831);
    float alpha = cord * pulse;
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * vec3(1.0), color.a * alpha);
}
