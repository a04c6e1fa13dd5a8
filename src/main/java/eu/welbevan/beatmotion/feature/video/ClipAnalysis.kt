package eu.welbevan.beatmotion.feature.video

/**
 * Motion-/Interest-Zeitlinie eines Clips mit Abtastabstand `strideMs`. Für die Interest-Werte
 * wird ein Präfixarray vorkumuliert → Auswertung O(log n).
 *
 * [NEUTRAL_INTEREST] gilt, wo keine Samples vorliegen.
 */
class ClipAnalysis(
    val clipId: String,
    val samples: List<MotionSample>,
    val strideMs: Int,
) {
    /**
     * This is computed once at construction. With no samples it is 0.
     */
    val averageMotion: Float =
        if (samples.isEmpty()) 0f else samples.map { it.motion }.average().toFloat()

    /** Mittleres Interest der Samples in [fromMs, toMs); ohne Samples im Bereich [NEUTRAL_INTEREST]. */
    fun meanInterest(fromMs: Long, toMs: Long): Float {
        if (samples.isEmpty()) return NEUTRAL_INTEREST
        // The binary search assumes samples are sorted ascending by timeMs.
        val fromIndex = lowerBound(fromMs)
        val toIndex = lowerBound(toMs)
        val count = toIndex - fromIndex
        // Samples at 0, 100 and 200 with interest 0.2, 0.4 and 0.9, over [50, 250), give fromIndex=1
        // and toIndex=3, so (1.5−0.2)/2 = 0.65.
        return if (count <= 0) NEUTRAL_INTEREST else (prefixInterest[toIndex] - prefixInterest[fromIndex]) / count
    }

    /**
     * Returns the first index whose timeMs is at least timeMs, or samples.size if there is none.
     */
    private fun lowerBound(timeMs: Long): Int {
        var lo = 0
        var hi = samples.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (samples[mid].timeMs < timeMs) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * prefix[i] holds the sum of the first i interests, so the array needs n+1 slots.
     */
    private val prefixInterest = FloatArray(samples.size + 1).also { prefix ->
        for (i in samples.indices) prefix[i + 1] = prefix[i] + samples[i].interest
    }

    companion object {
        const val NEUTRAL_INTEREST = 0.5f

        fun empty(clipId: String, strideMs: Int) = ClipAnalysis(clipId, emptyList(), strideMs)
    }
}
