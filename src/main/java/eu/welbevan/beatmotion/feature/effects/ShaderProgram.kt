/*
 * Draws one full-screen pass per frame with a fragment shader built from the shared header plus
 * the given body. configure stores the input size, which drawFrame later passes as uResolution.
 * drawFrame binds the input texture, the quad coordinates and the uniforms, then draws four
 * vertices as a triangle strip. uTime comes from a RelativeClock, so it counts seconds since the
 * earliest frame this program has seen.
 */
package eu.welbevan.beatmotion.feature.effects

import android.opengl.GLES20

import androidx.annotation.OptIn
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram

/**
 * Vollbild-Durchlauf mit einem frei formulierbaren GLSL-Fragment-Shader.
 * Bindet die Uniforms aus [FRAGMENT_HEADER].
 */
@OptIn(UnstableApi::class)
class ShaderProgram(fragmentBody: String, private val intensity: Float) : BaseGlShaderProgram(
    false,
    1,
) {
    /**
     * The body is placed inside a main() after the header, so it may contain only statements and
     * must not declare main itself.
     */
    private val program = GlProgram(
        VERTEX_SHADER,
        FRAGMENT_HEADER + "void main() {$fragmentBody}",
    )
    private val clock = RelativeClock()

    private var width = 1
    private var height = 1

    // Nur Uniforms setzen, die der Shader-Code auch verwendet; ein nicht
    // vorhandenes Uniform ließe setFloatUniform fehlschlagen.
    private val usesIntensity = fragmentBody.contains("uIntensity")
    private val usesTime = fragmentBody.contains("uTime")

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        // Both sizes are clamped to at least 1, so uResolution never holds a zero.
        width = inputWidth.coerceAtLeast(1)
        height = inputHeight.coerceAtLeast(1)
        return Size(width, height)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        program.use()
        program.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
        program.setBufferAttribute(
            "aFramePosition",
            GlUtil.getNormalizedCoordinateBounds(),
            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
        )
        if (usesIntensity) program.setFloatUniform("uIntensity", intensity.coerceIn(0f, 1f))
        if (usesTime) program.setFloatUniform("uTime", clock.relativeUs(presentationTimeUs) / 1_000_000f)
        program.setFloatsUniformIfPresent("uResolution", floatArrayOf(width.toFloat(), height.toFloat()))
        program.bindAttributesAndUniforms()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlUtil.checkGlError()
    }

    override fun release() {
        super.release()
        program.delete()
    }
}
