package eu.welbevan.beatmotion.feature.video

import android.util.Log

import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.util.Size

/**
 * Mischanleitung für den Compositor: welcher Eingang wann wie viel Deckkraft
 * bekommt. Eingang 0 bleibt immer voll deckend, alle anderen Eingänge bekommen
 * ihre Deckkraft aus den Überblend-Fenstern.
 */
internal class DissolveCompositorSettings(
    private val windows: List<CrossDissolvePlan.Window>,
) : VideoCompositorSettings {

    /** Wie oft je Eingang nachgefragt wurde; protokolliert werden nur die ersten Bilder. */
    private val calls = HashMap<Int, Int>()

    /** Laufende Überblend-Strecke: ab wann Eingang 1 sichtbar war, und wie viele Bilder. */
    private var windowStartMs = -1L
    private var framesInWindow = 0

    override fun getOutputSize(inputSizes: MutableList<Size>): Size =
        VideoCompositorSettings.DEFAULT.getOutputSize(inputSizes)

    override fun getOverlaySettings(inputId: Int, presentationTimeUs: Long): OverlaySettings {
        val alpha = if (inputId == PRIMARY_INPUT) {
            // Was unten liegt, bleibt voll sichtbar.
            1f
        } else {
            // Window times are milliseconds but presentation time is microseconds; the division
            // truncates, e.g. 1_234_567 µs becomes 1234 ms.
            CrossDissolvePlan.alphaAt(windows, presentationTimeUs / 1_000)
        }
        logSparsely(inputId, presentationTimeUs, alpha)
        return object : OverlaySettings {
            override fun getAlphaScale() = alpha
        }
    }

    /** Erste drei Bilder je Clip plus jede Überblend-Strecke von Anfang bis Ende. */
    private fun logSparsely(inputId: Int, presentationTimeUs: Long, alpha: Float) {
        // The count keeps growing for every frame of each input, but only the first three get
        // logged.
        val seen = (calls[inputId] ?: 0) + 1
        calls[inputId] = seen
        if (seen <= SAMPLE_FRAMES) {
            val ms = presentationTimeUs / 1_000
            Log.i(TAG, "Eingang $inputId, Bild $seen bei $ms ms: Deckkraft ${"%.2f".format(alpha)}")
        }
        // A single stretch is tracked for all non-primary inputs together.
        if (inputId == PRIMARY_INPUT) return
        val ms = presentationTimeUs / 1_000
        when {
            // The -1 sentinel means no stretch is open; the first non-primary frame with alpha
            // above zero opens one.
            alpha > 0f && windowStartMs < 0L -> {
                windowStartMs = ms
                framesInWindow = 1
            }
            alpha > 0f -> framesInWindow++
            // Strecke zu Ende: zusammenfassen und zurücksetzen.
            windowStartMs >= 0L -> {
                Log.i(
                    TAG,
                    "Blende ab $windowStartMs ms: $framesInWindow Bilder gemischt, " +
                        "zuletzt bei $ms ms",
                )
                windowStartMs = -1L
                framesInWindow = 0
            }
        }
    }

    private companion object {
        const val TAG = "DissolveCompositor"
        const val PRIMARY_INPUT = 0
        const val SAMPLE_FRAMES = 3
    }
}
