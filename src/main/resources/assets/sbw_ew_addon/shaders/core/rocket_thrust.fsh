#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float ThrustPower;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // An exhaust flame fading along its length (V), longer with more thrust.
    float reach = clamp(ThrustPower, 0.0, 1.5);
    float flame = clamp(1.0 - texCoord0.y / max(reach, 0.05), 0.0, 1.0);
    float flicker = 0.8 + 0.2 * sin(GameTime * 80.0 + texCoord0.x * 15.0);
    float alpha = flame * flicker;
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * vec3(1.0), color.a * alpha);
}
