package eu.welbevan.beatmotion.feature.device

/**
 * Scores 0..1 for what the device measured; higher is more capable.
 */
object DeviceScoring {

    /** Codec part of the score: encoders (hardware counts extra), the largest encode height and the API level. */
    fun codecScore(
        h264Encoder: Boolean,
        h264Hardware: Boolean,
        hevcEncoder: Boolean,
        hevcHardware: Boolean,
        vp9Encoder: Boolean,
        vp9Decoder: Boolean,
        maxEncodeHeight: Int,
        apiLevel: Int,
    ): Double {
        var score = 0.0
        if (h264Encoder) score += 0.15
        if (h264Hardware) score += 0.15
        if (hevcEncoder) score += 0.15
        if (hevcHardware) score += 0.15
        if (vp9Encoder) score += 0.05
        if (vp9Decoder) score += 0.05
        // 2160 (4K) gives the full 0.2, 720 a third of it.
        score += 0.2 * (maxEncodeHeight / 2160.0).coerceIn(0.0, 1.0)
        // API 26 (the minimum) gives 0, API 35 and later the full 0.1.
        score += 0.1 * ((apiLevel - 26) / 9.0).coerceIn(0.0, 1.0)
        return score
    }
}
