package eu.welbevan.beatmotion.feature.video

/**
 * Anschnitte vor und hinter dem Projekt. Ein Feld für Intro, ein Feld für Outro.
 */
data class Bookends(
    val intro: Bookend? = null,
    val outro: Bookend? = null,
) {
    /**
     * This is the full chosen length, with any crossfade overlap still included.
     */
    val leadingMs: Long get() = intro?.durationMs ?: 0L
    val trailingMs: Long get() = outro?.durationMs ?: 0L
    val totalMs: Long get() = leadingMs + trailingMs
    val isEmpty: Boolean get() = intro == null && outro == null

    /** Ob mindestens ein Anschnitt weich überblendet. */
    val hasCrossfade: Boolean
        get() = (intro?.effectiveCrossfadeMs ?: 0L) > 0L || (outro?.effectiveCrossfadeMs ?: 0L) > 0L

    companion object {
        val NONE = Bookends()

        /** Wählbare Anschnitt-Länge. */
        const val MIN_MS = 500L

        const val MAX_MS = 8_000L
        const val DEFAULT_MS = 2_000L

        /** Wählbare Überblendungs-Länge. `0` heißt: schneller Cut. */
        const val MAX_CROSSFADE_MS = 2_000L
        /**
         * A crossfade is also capped at half the bookend length: 2000 wanted on a 1500 ms bookend
         * gives 750, and a timeline length of 750.
         */
        const val DEFAULT_CROSSFADE_MS = 500L

        /** Begrenzt die gewünschte Länge auf [MIN_MS]..[MAX_MS] und auf die Länge des
         *  Materials; ohne Material 0. */
        fun clampDuration(wantedMs: Long, materialMs: Long): Long {
            // Without material the result is 0, even though that is below MIN_MS.
            if (materialMs <= 0L) return 0L
            // The material cap comes last, so 3000 wanted on 300 ms of material gives 300.
            return wantedMs.coerceIn(MIN_MS, MAX_MS).coerceAtMost(materialMs)
        }

        /** Geclampte Überblendung auf einem realen Anschnitt: höchstens die halbe Länge. */
        fun clampCrossfade(wantedMs: Long, durationMs: Long): Long =
            wantedMs.coerceIn(0L, MAX_CROSSFADE_MS).coerceAtMost(durationMs / 2L)

        /** Zeitachsen-Laufzeit eines Anschnitts (siehe [Bookend.trackDurationMs]). */
        fun trackDuration(durationMs: Long, crossfadeMs: Long): Long =
            durationMs - clampCrossfade(crossfadeMs, durationMs)
    }
}
