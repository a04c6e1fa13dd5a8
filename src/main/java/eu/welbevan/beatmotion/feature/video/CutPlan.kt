package eu.welbevan.beatmotion.feature.video

/**
 * Final cut plan: which source section of which clip holds for how long, in music time
 * (8th-note slots).
 */
data class CutPlan(
    val segments: List<CutSegment>,
    val audioStartMs: Long,
    val totalDurationMs: Long,
    val bpm: Float,
    val pattern: List<Int>,
) {
    val isEmpty: Boolean get() = segments.isEmpty()

    companion object {
        // Re-anchoring a plan with no segments returns this instance, so audioStartMs, bpm and
        // pattern are reset as well.
        val EMPTY = CutPlan(
            segments = emptyList(),
            audioStartMs = 0L,
            totalDurationMs = 0L,
            bpm = 0f,
            pattern = emptyList(),
        )
    }
}
