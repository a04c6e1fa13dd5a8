package eu.welbevan.beatmotion.feature.video

import android.content.Context
import eu.welbevan.beatmotion.R
import kotlin.math.abs

/**
 * Cut lengths snap to a grid of eighths of a beat. How long one eighth
 * lasts in real time depends on the BPM and comes in from the outside.
 *
 * [CHOICES] is sorted ascending (1/8 beat up to 8 beats).
 */
object CutLength {

    /**
     * quantize takes the first and last entries as its borders, so the list must stay ascending.
     */
    val CHOICES: List<Int> = listOf(1, 2, 4, 8, 16, 24, 32, 48, 64)

    /** Lower bound in eighths for automatically chosen cut lengths. */
    const val AUTO_MINIMUM = 2

    /** Eighths per beat. */
    const val PER_BEAT = 8

    /** Beat cadences offered for cuts, in whole beats. */
    val CADENCE_BEATS: List<Int> = listOf(1, 2, 4, 8, 16)

    /** Grid length in eighths for a beat cadence. */
    fun cadenceEighths(beats: Int): Int = beats * PER_BEAT

    /** String resource for the label of a length in eighths. */
    fun labelRes(eighths: Int): Int = when (eighths) {
        1 -> R.string.cut_eighth
        2 -> R.string.cut_quarter
        3 -> R.string.cut_three_eighths
        4 -> R.string.cut_half
        6 -> R.string.cut_three_quarters
        8 -> R.string.cut_one_beat
        // Whole beats read in beats, the rest in eighths.
        else -> if (eighths % PER_BEAT == 0) R.string.cut_beats else R.string.cut_eighths
    }

    /** Resolve the label in a Context of choice (locale). */
    fun label(context: Context, eighths: Int): String {
        val res = labelRes(eighths)
        return when (res) {
            // The beats label gets the count of beats, so 16 eighths give 2.
            R.string.cut_beats -> context.getString(res, eighths / PER_BEAT)
            R.string.cut_eighths -> context.getString(res, eighths)
            else -> context.getString(res)
        }
    }

    /** Short variant of [label]. */
    fun shortLabel(eighths: Int): String =
        if (eighths % PER_BEAT == 0) "${eighths / PER_BEAT}B" else "$eighths/8"

    /** Snaps an arbitrary value to the nearest choice, at the edges to the
     *  border values. */
    fun quantize(eighths: Int): Int {
        if (eighths <= CHOICES.first()) return CHOICES.first()
        if (eighths >= CHOICES.last()) return CHOICES.last()
        // On a tie the earlier, shorter choice wins: 20 lies between 16 and 24 and becomes 16.
        return CHOICES.minByOrNull { abs(it - eighths) } ?: 8
    }

    /** Largest grid length that fits into both the wish and the
     *  remaining [availableMs]. Null if not even the shortest fits or
     *  [eighthMs] is not positive. */
    fun largestFitting(wanted: Int, availableMs: Long, eighthMs: Double): Int? {
        // At zero every choice would cost 0 ms and always fit.
        if (eighthMs <= 0) return null
        // At 125 ms per eighth, with a wish of 16 and 1500 ms left, 16 needs 2000 ms, so the
        // result is 8 (1000 ms).
        return CHOICES.filter { it <= wanted && it * eighthMs <= availableMs }.maxOrNull()
    }
}
