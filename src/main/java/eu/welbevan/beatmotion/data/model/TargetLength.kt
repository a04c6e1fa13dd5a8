/*
 * Lists the selectable reel lengths, each with a string resource label and a duration in ms, where
 * a null duration means the whole song.
 */
package eu.welbevan.beatmotion.data.model

import eu.welbevan.beatmotion.R

/** Ziellänge des fertigen Reels. */
enum class TargetLength(val labelRes: Int, val durationMs: Long?) {
    S15(R.string.length_15, 15_000L),
    S30(R.string.length_30, 30_000L),
    S45(R.string.length_45, 45_000L),
    M1(R.string.length_60, 60_000L),
    S90(R.string.length_90, 90_000L),
    S120(R.string.length_120, 120_000L),
    GANZER_SONG(R.string.length_full, null);

    companion object {
        /**
         * Null or unmatched names fall back to S30.
         */
        fun fromName(name: String?): TargetLength =
            entries.firstOrNull { it.name == name } ?: S30
    }
}
