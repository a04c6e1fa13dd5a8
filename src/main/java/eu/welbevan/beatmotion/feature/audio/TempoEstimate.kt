package eu.welbevan.beatmotion.feature.audio

/** BPM-, Konfidenz- und Phasen-Schätzung eines Stücks. */
data class TempoEstimate(
    /** Primärschlag in Beats pro Minute. */
    val bpm: Float,
    /** Peak-Schärfe in [0, 1]; niedrig = unklares Tempo. */
    val confidence: Float,
    /** Position des ersten Beats in Millisekunden ab Beginn der Hüllkurve. */
    val firstBeatMs: Long,
)
