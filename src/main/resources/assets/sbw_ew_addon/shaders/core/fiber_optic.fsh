#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float FiberTension;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // Light pulses running along the cable (U), redder as the tension rises.
    float pulse = 0.6 + 0.4 * sin(texCoord0.x * 30.0 - GameTime * 60.0);
    float alpha = pulse;
    vec3 tint = mix(vec3(1.0), vec3(1.0, 0.45, 0.35), clamp(FiberTension, 0.0, 1.0));
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * tint, color.a * alpha);
}
