/*
 * Holds the codec scan result as plain flags and size limits, plus a score computed by
 * DeviceScoring from the same values.
 */
package eu.welbevan.beatmotion.feature.device

/**
 * Reale Codec-Ausstattung des Geräts, ausgelesen über MediaCodecList.
 */
data class CodecSupport(
    val h264Encoder: Boolean,
    val h264Hardware: Boolean,
    val hevcEncoder: Boolean,
    val hevcHardware: Boolean,
    val vp9Encoder: Boolean,
    val vp9Decoder: Boolean,
    val aacEncoder: Boolean,
    val opusEncoder: Boolean,
    val maxEncodeHeight: Int,
    val maxEncodeShortSide: Int,
    val score: Double,
) {
    companion object {
        /**
         * Used when the scan fails: assumes only a hardware H.264 encoder and an AAC encoder, 720
         * for both limits, and scores as for API level 28.
         */
        val FALLBACK = CodecSupport(
            h264Encoder = true, h264Hardware = true, hevcEncoder = false, hevcHardware = false,
            vp9Encoder = false, vp9Decoder = false, aacEncoder = true, opusEncoder = false, maxEncodeHeight = 720,
            maxEncodeShortSide = 720,
            score = DeviceScoring.codecScore(true, true, false, false, false, false, 720, 28),
        )
    }
}
