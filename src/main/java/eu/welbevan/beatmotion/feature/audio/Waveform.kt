package eu.welbevan.beatmotion.feature.audio

/** Grobe Hüllkurven-Darstellung einer Audiospur. */
class Waveform(
    /** Ein Spitzenwert pro Darstellungspunkt. */
    val peaks: FloatArray,
    /** Gesamtdauer der Spur in Millisekunden. */
    val durationMs: Long,
) {
    /**
     * Number of display points, always equal to the length of peaks.
     */
    val size: Int get() = peaks.size
}
