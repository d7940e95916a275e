#version 150

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float FlareLife;
uniform float FlareIntensity;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // A round glow, brightest at the centre, dimming as the flare burns out.
    float d = length(texCoord0 - vec2(0.5)) * 2.0;
    float glow = clamp(1.0 - d, 0.0, 1.0);
    float flicker = 0.85 + 0.15 * sin(GameTime * 70.0);
    float alpha = glow * flicker * clamp(FlareIntensity, 0.0, 1.0) * clamp(FlareLife, 0.0, 1.0);
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * vec3(1.0), color.a * alpha);
}
