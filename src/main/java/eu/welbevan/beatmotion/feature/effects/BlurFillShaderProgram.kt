/*
 * Draws each input frame through the blur-fill fragment shader as one full-frame quad, and the
 * output size equals the input size. configure stores the frame size that drawFrame later passes
 * as uResolution, so it has to run before the first draw. release frees the GL program after the
 * base class has released its own resources.
 */
package eu.welbevan.beatmotion.feature.effects

import android.opengl.GLES20
import androidx.annotation.OptIn
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram

/**
 * Zeichnet den Clip unverändert in seinen Bildbereich und füllt den Rest
 * der Fläche mit einer abgedunkelten, weichgezeichneten Fassung.
 */
@OptIn(markerClass = [UnstableApi::class])
internal class BlurFillShaderProgram(
    private val contentWidthFraction: Float,
    private val contentHeightFraction: Float,
) : BaseGlShaderProgram(false, 1) {

    private val program = GlProgram(VERTEX_SHADER, BLUR_FILL_FRAGMENT)
    private var width = 1
    private var height = 1

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        // The value is kept at least 1 so that the shader's divisions by uResolution, such as 0.5
        // / uResolution, never divide by zero.
        width = inputWidth.coerceAtLeast(1)
        height = inputHeight.coerceAtLeast(1)
        return Size(width, height)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        program.use()
        program.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
        program.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
        // Both fractions are clamped to 0.01..1. For example, a width of 0.5 gives ext.x = 0.25,
        // so the sharp area spans 0.25 to 0.75 in texture coordinates.
        program.setFloatsUniform(
            "uContent",
            floatArrayOf(
                contentWidthFraction.coerceIn(0.01f, 1f),
                contentHeightFraction.coerceIn(0.01f, 1f),
            ),
        )
        program.setFloatsUniform("uResolution", floatArrayOf(width.toFloat(), height.toFloat()))
        program.bindAttributesAndUniforms()
        // Four vertices drawn as a strip cover the whole normalized quad, so the shader runs for
        // every output pixel.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlUtil.checkGlError()
    }

    @Throws(VideoFrameProcessingException::class)
    override fun release() {
        super.release()
        program.delete()
    }
}
