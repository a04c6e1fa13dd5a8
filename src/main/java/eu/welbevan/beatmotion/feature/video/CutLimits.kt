package eu.welbevan.beatmotion.feature.video

import eu.welbevan.beatmotion.feature.audio.EnergyProfile

/**
 * Creative guardrails for the cutter: a global rhythm (target slot length plus a cut-length
 * [pattern] in 8th-beats), a cap on the number of segments and the total video length.
 */
data class CutLimits(
    /** Upper bound for the total video length (ms). */
    val maxTotalDurationMs: Long,
    /** Target length of an average slot. */
    val targetSegmentMs: Long = 1_400L,
    /** 8th-beat cycle for the slot lengths. */
    val pattern: List<Int> = DEFAULT_PATTERN,
    /** Window offset into the track (ms), or null. */
    val audioStartMs: Long? = null,
    /** 8th-beats per image slot. */
    val imageEighths: Int = 8,
    /** Creative safety brake. */
    val maxSegments: Int = 400,
    /** Energy analysis of the source track. */
    val energy: EnergyProfile = EnergyProfile.EMPTY,
    /** Enables a dynamic mix of cut lengths. */
    val dynamicMix: Boolean = true,
    /** Uses the set pattern as a fixed cadence. */
    val fixedCadence: Boolean = false,
    /** A different seed produces a different clip order. */
    val shuffleSeed: Int = 0,
) {
    /**
     * Pattern values count grid sub-steps, eight per beat, matching the editor's re-anchoring. So
     * 32 spans 4 beats and 16 spans 2 beats. One full cycle is 128 steps, which is 16 beats.
     */
    companion object {
        val DEFAULT_PATTERN = listOf(32, 32, 32, 16, 16)
    }
}
