/*
 * Holds the fragment shader bodies, one per effect, as plain strings that only become a shader
 * once they are joined to code that declares the sampler, the uniforms and a `rand` function.
 * Every body reads the texture at `vTexCoord` and writes `gl_FragColor`. `uIntensity` sets the
 * strength, and at 0 most bodies return the input pixel unchanged. `uResolution` turns a pixel
 * distance into texture coordinates, and `uTime` animates the noise effects.
 */
package eu.welbevan.beatmotion.feature.effects

/**
 * GLSL-Fragment-Shader-Rümpfe der Effekte. Gelesen wird die Textur `uTexSampler`
 * an `vTexCoord`; `uIntensity`, `uResolution` und `uTime` steuern den Effekt.
 */
object EffectShaders {

    /**
     * At intensity 1, `falloff` is smoothstep(0.75, 0.25, d), so it is 1 within distance 0.25 of
     * the centre and 0 beyond 0.75. At intensity 0, the mix keeps the colour unchanged.
     */
    const val VIGNETTE = """
      vec4 color = texture2D(uTexSampler, vTexCoord);
      float d = distance(vTexCoord, vec2(0.5));
      float falloff = smoothstep(0.75, 0.25 + (1.0 - uIntensity) * 0.4, d);
      gl_FragColor = vec4(color.rgb * mix(1.0, falloff, uIntensity), color.a);
    """

    /**
     * The stripe factor `line` swings between 0 and 1 along y. It darkens by up to 60 % at full
     * intensity, and a soft edge darkening of up to 50 % is applied on top.
     */
    const val SCANLINES = """
      vec4 color = texture2D(uTexSampler, vTexCoord);
      float line = 0.5 + 0.5 * sin(vTexCoord.y * uResolution.y * 1.5708);
      float darken = mix(1.0, line, uIntensity * 0.6);
      float d = distance(vTexCoord, vec2(0.5));
      gl_FragColor = vec4(color.rgb * darken * mix(1.0, smoothstep(0.9, 0.3, d), uIntensity * 0.5),
                          color.a);
    """

    /**
     * The block count runs from 220 at intensity 0 to 26 at intensity 1. Adding 0.5/blocks samples
     * each block at its centre instead of its corner.
     */
    const val PIXEL = """
      float blocks = mix(220.0, 26.0, uIntensity);
      vec2 uv = floor(vTexCoord * blocks) / blocks + 0.5 / blocks;
      gl_FragColor = texture2D(uTexSampler, uv);
    """

    /**
     * The blur averages four samples taken 3 pixels away. Only the part of it above 0.6 is
     * amplified 2.5 times and added, so a blur of 0.8 adds 0.5 times the intensity.
     */
    const val LEUCHTEN = """
      vec4 color = texture2D(uTexSampler, vTexCoord);
      vec2 texel = 3.0 / uResolution;
      vec3 blur = texture2D(uTexSampler, vTexCoord + vec2(texel.x, 0.0)).rgb;
      blur += texture2D(uTexSampler, vTexCoord - vec2(texel.x, 0.0)).rgb;
      blur += texture2D(uTexSampler, vTexCoord + vec2(0.0, texel.y)).rgb;
      blur += texture2D(uTexSampler, vTexCoord - vec2(0.0, texel.y)).rgb;
      blur *= 0.25;
      vec3 highlights = max(blur - 0.6, 0.0) * 2.5;
      gl_FragColor = vec4(clamp(color.rgb + highlights * uIntensity, 0.0, 1.0), color.a);
    """

    /**
     * On the right half, x becomes 1 − x, so the left half is mirrored onto it. The intensity
     * blends between the original and the mirrored image.
     */
    const val SPIEGELUNG = """
      vec2 mirrored = vec2(vTexCoord.x < 0.5 ? vTexCoord.x : 1.0 - vTexCoord.x, vTexCoord.y);
      gl_FragColor = mix(texture2D(uTexSampler, vTexCoord),
                         texture2D(uTexSampler, mirrored),
                         uIntensity);
    """

    /**
     * The image is cut into 24 horizontal bands, and the random values change with each step of
     * floor(uTime · 8). A band glitches when rand reaches 0.82 − 0.3 · intensity, which is 0.52 at
     * intensity 1, and it then shifts by up to ±0.06 and splits the red and blue samples.
     */
    const val GLITCH = """
      float band = floor(vTexCoord.y * 24.0);
      float trigger = step(0.82 - uIntensity * 0.3, rand(vec2(band, floor(uTime * 8.0))));
      float shift = (rand(vec2(band, floor(uTime * 8.0) + 1.0)) - 0.5) * 0.12 * uIntensity * trigger;
      vec2 uv = vec2(clamp(vTexCoord.x + shift, 0.0, 1.0), vTexCoord.y);
      float split = 0.008 * uIntensity * trigger;
      float r = texture2D(uTexSampler, vec2(clamp(uv.x + split, 0.0, 1.0), uv.y)).r;
      float g = texture2D(uTexSampler, uv).g;
      float b = texture2D(uTexSampler, vec2(clamp(uv.x - split, 0.0, 1.0), uv.y)).b;
      gl_FragColor = vec4(r, g, b, 1.0);
    """

    /**
     * Red is sampled further out and blue further in, along the line from the centre. The offset
     * is 2 % of that distance at full intensity, and the alpha output is fixed at 1.
     */
    const val FARBSAUM = """
      vec2 dir = vTexCoord - vec2(0.5);
      float amount = 0.02 * uIntensity;
      float r = texture2D(uTexSampler, clamp(vTexCoord + dir * amount, 0.0, 1.0)).r;
      float g = texture2D(uTexSampler, vTexCoord).g;
      float b = texture2D(uTexSampler, clamp(vTexCoord - dir * amount, 0.0, 1.0)).b;
      gl_FragColor = vec4(r, g, b, 1.0);
    """

    /**
     * The noise ranges over about ±0.5 and is scaled by 0.35. Its weight falls from 1 on black to
     * 0.4 on white, so dark areas get more grain.
     */
    const val KOERNUNG = """
      vec4 color = texture2D(uTexSampler, vTexCoord);
      float noise = rand(vTexCoord + fract(uTime)) - 0.5;
      float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
      float weight = mix(1.0, 0.4, luma);
      gl_FragColor = vec4(clamp(color.rgb + noise * 0.35 * uIntensity * weight, 0.0, 1.0), color.a);
    """

    /**
     * The nine weights add up to 1: 0.25 + 4 · 0.125 + 4 · 0.0625. The sampling radius is 4 ·
     * intensity pixels, so at intensity 0 all taps hit the same pixel.
     */
    const val WEICHZEICHNER = """
      vec2 texel = (uIntensity * 4.0) / uResolution;
      vec4 sum = texture2D(uTexSampler, vTexCoord) * 0.25;
      sum += texture2D(uTexSampler, vTexCoord + vec2(texel.x, 0.0)) * 0.125;
      sum += texture2D(uTexSampler, vTexCoord - vec2(texel.x, 0.0)) * 0.125;
      sum += texture2D(uTexSampler, vTexCoord + vec2(0.0, texel.y)) * 0.125;
      sum += texture2D(uTexSampler, vTexCoord - vec2(0.0, texel.y)) * 0.125;
      sum += texture2D(uTexSampler, vTexCoord + texel) * 0.0625;
      sum += texture2D(uTexSampler, vTexCoord - texel) * 0.0625;
      sum += texture2D(uTexSampler, vTexCoord + vec2(texel.x, -texel.y)) * 0.0625;
      sum += texture2D(uTexSampler, vTexCoord + vec2(-texel.x, texel.y)) * 0.0625;
      gl_FragColor = sum;
    """
}
