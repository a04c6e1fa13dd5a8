package eu.welbevan.beatmotion.feature.effects

import android.content.Context

import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Ein GLSL-Fragment-Shader als gewöhnlicher media3-[GlEffect]. Damit laufen
 * Vorschau und Export durch denselben Code — eine Drift zwischen "sieht auf dem
 * Bildschirm richtig aus" und "im fertigen Film" kann gar nicht erst entstehen.
 *
 * @param fragmentBody GLSL-Code, der in `void main()` ausgeführt wird. Verfügbar:
 *   - `sampler2D uTexSampler` — das anliegende Bild
 *   - `float uIntensity` — die Effektstärke 0..1
 *   - `float uTime` — Sekunden seit Clip-Beginn (wiederholbar, exportsicher)
 *   - `vec2 uResolution` — Breite/Höhe in Pixeln
 *   - `vec2 vTexCoord` — Texturkoordinate des aktuellen Pixels
 *   - `rand(vec2)` — deterministisches Pseudorauschen
 */
class ShaderEffect(
    private val fragmentBody: String,
    private val intensity: Float,
) : GlEffect {

    /**
     * Each call builds a new program with its own RelativeClock, so uTime restarts at that
     * program's first frame. useHdr is not used.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        ShaderProgram(fragmentBody, intensity)
}
