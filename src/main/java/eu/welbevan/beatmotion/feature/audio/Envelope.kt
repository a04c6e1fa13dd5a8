package eu.welbevan.beatmotion.feature.audio

/**
 * Aus den rohen PCM-Samples berechnete Energie-Hüllkurve bei einer festen Rate.
 */
class Envelope(
    val values: FloatArray,
    val rateHz: Float,
) {
    /**
     * For durationMs, 860 values at 86 Hz give 10000 ms.
     */
    val size: Int get() = values.size

    /** Dauer der Hüllkurve in ms. */
    val durationMs: Long get() = (values.size / rateHz * 1000f).toLong()
}
