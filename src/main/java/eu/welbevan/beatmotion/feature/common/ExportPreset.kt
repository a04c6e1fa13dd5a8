package eu.welbevan.beatmotion.feature.common

/** The resolved export settings for the current device/settings. */
data class ExportPreset(
    val resolution: Resolution,
    val format: VideoFormat,
    val videoBitrateBps: Int,
    val aspect: OutputAspect,
    /** How material with another aspect ratio than the target is brought in
     *  (crop, blur bars, black bars). */
    val fillMode: FillMode = FillMode.BESCHNEIDEN,
) {
    /**
     * Rough size estimate: (video + audio bitrate) times the encoder
     * overshoot, edit duration in milliseconds to bytes.
     */
    fun estimatedBytes(durationMs: Long): Long {
        val totalBps = videoBitrateBps + AUDIO_BITRATE_BPS
        val bitsPerSecond = (totalBps * ENCODER_OVERSHOOT).toLong()
        // Multiplying before dividing keeps millisecond precision. Example: 1.5 Mbps video plus
        // 128 kbps audio, times 1.25, gives 2,035,000 bit/s, so 30,000 ms is about 7.63 MB.
        return bitsPerSecond * durationMs / 8000L
    }

    companion object {
        const val AUDIO_BITRATE_BPS = 128_000
        /** Factor by which the encoder's output exceeds the target bitrate. */
        const val ENCODER_OVERSHOOT = 1.25
    }
}
