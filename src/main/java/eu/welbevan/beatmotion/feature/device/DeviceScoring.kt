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

    /**
     * Overall score: CPU (cores, top clock), RAM, the [codecScore] and free storage. RAM weighs
     * most because previews and exports hold several decoders and frames at once; a device that
     * declares itself low-RAM gets half.
     */
    fun score(
        cpuCores: Int,
        cpuMaxFreqMhz: Int,
        ramTotalGb: Double,
        lowRamDevice: Boolean,
        codecScore: Double,
        freeStorageGb: Double,
    ): Double {
        var score = 0.0
        // 8 cores give the full 0.05; an unknown clock (0) adds nothing.
        score += 0.05 * (cpuCores / 8.0).coerceIn(0.0, 1.0)
        // 1.8 GHz gives 0, 3 GHz and more the full 0.2.
        score += 0.2 * ((cpuMaxFreqMhz - 1800) / 1200.0).coerceIn(0.0, 1.0)
        // 3 GB gives 0, 12 GB and more the full 0.4.
        score += 0.4 * ((ramTotalGb - 3.0) / 9.0).coerceIn(0.0, 1.0)
        score += 0.25 * codecScore.coerceIn(0.0, 1.0)
        // 32 GB free and more give the full 0.1.
        score += 0.1 * (freeStorageGb / 32.0).coerceIn(0.0, 1.0)
        return if (lowRamDevice) score * LOW_RAM_FACTOR else score
    }

    /** Device class for an overall [score]: below [MID_RANGE_FROM] Budget, from [PREMIUM_FROM] Premium. */
    fun classify(score: Double): DeviceClass = when {
        score < MID_RANGE_FROM -> DeviceClass.BUDGET
        score < PREMIUM_FROM -> DeviceClass.MID_RANGE
        else -> DeviceClass.PREMIUM
    }

    private const val MID_RANGE_FROM = 0.45
    private const val PREMIUM_FROM = 0.75
    private const val LOW_RAM_FACTOR = 0.5
}
