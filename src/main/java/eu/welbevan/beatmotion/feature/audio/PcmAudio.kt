package eu.welbevan.beatmotion.feature.audio

/** Dekodierter Audio-Inhalt als Mono-Float-PCM. */
class PcmAudio(
    val samples: FloatArray,
    val sampleRate: Int,
    /** Spieldauer der Quelle in Millisekunden. */
    val sourceDurationMs: Long,
)
