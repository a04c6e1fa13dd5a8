package eu.welbevan.beatmotion.feature.video

/**
 * Cross-dissolves between the clips of the timeline, laid out as two
 * tracks. Track A holds every element in order; track B holds every
 * element as well, where each entry after the first carries the dissolve
 * of the boundary before it as [Entry.fadeMs].
 *
 * The overlap per boundary is the smallest of the wanted fade, half of
 * each neighbouring body and the element's own overhang limit. Boundaries
 * without any overlap stay hard cuts. The aggregate dissolve duration is
 * the longest single dissolve.
 *
 * Pure data object: timeline units in, track layout out.
 */
object CrossDissolvePlan {

    /**
     * Timeline element as the planner sees it: its OUT length and how much
     * overhang it allows at most.
     */
    data class Element(val durationMs: Long, val maxOverhangMs: Long = 0)

    /**
     * One entry on the OUT timeline of a track. [fadeMs] > 0 marks an
     * intro: the clip begins with that much fade.
     */
    data class Entry(
        val elementIndex: Int,
        val durationMs: Long,
        val fadeMs: Long = 0L,
        /** Set on the B-track entries after the first one. */
        val isTail: Boolean = false,
    )

    /** Fade window of one B clip on the OUT timeline. */
    data class Window(val fromMs: Long, val durationMs: Long) {
        /**
         * Exclusive end; alphaAt matches with until, so a time exactly at toMs lies outside the
         * window.
         */
        val toMs: Long get() = fromMs + durationMs
    }

    /**
     * Both tracks plus the longest single dissolve as the aggregate
     * dissolve duration (0 = no dissolve at all). [trackB] is empty when
     * [dissolveMs] == 0.
     */
    data class Result(
        val trackA: List<Entry>,
        val trackB: List<Entry>,
        val dissolveMs: Long,
    ) {
        /** Fade windows per B clip, for [alphaAt]. */
        val overlayWindows: List<Window> by lazy {
            var acc = 0L
            buildList {
                for (e in trackB) {
                    // Windows start where their entry starts on track B. With B durations 4000 and
                    // 2000 and a fade of 800 on the second, the window is 4000 until 4800.
                    if (e.fadeMs > 0L) add(Window(acc, e.fadeMs))
                    acc += e.durationMs
                }
            }
        }

        fun isEmpty(): Boolean = trackA.isEmpty()

        /** True when at least one fade will actually be rendered. */
        val hasDissolve: Boolean get() = trackB.any { it.fadeMs > 0L }
    }

    /**
     * @param wantedFadeMs intro duration (ms) requested for the boundary
     *        after the element at the given index.
     */
    fun build(elements: List<Element>, wantedFadeMs: (Int) -> Long): Result {
        // No elements give empty tracks and no dissolve.
        if (elements.isEmpty()) return Result(emptyList(), emptyList(), 0L)
        val trackA = elements.mapIndexed { i, e -> Entry(i, e.durationMs) }
        // A single element has no boundary to dissolve across.
        if (elements.size == 1) return Result(trackA, emptyList(), 0L)

        // Per boundary: how much of the intro window can run concurrently
        // with both clips (at most half each body, capped by the overhang limit).
        val overhang = LongArray(elements.size) { i ->
            if (i == elements.lastIndex) 0L
            else listOf(
                wantedFadeMs(i),
                elements[i].durationMs / 2,
                elements[i + 1].durationMs / 2,
                elements[i].maxOverhangMs,
            ).min().coerceAtLeast(0L)
        }
        // All boundaries are hard cuts, so track B stays empty, as Result promises for dissolveMs
        // 0.
        if (overhang.none { it > 0L }) return Result(trackA, emptyList(), 0L)

        // Entry i carries the overhang of the boundary between elements i-1 and i. The first entry
        // has none.
        val trackB = elements.mapIndexed { i, e ->
            if (i == 0) Entry(0, e.durationMs, 0L)
            else Entry(i - 1, e.durationMs, overhang[i - 1], isTail = true)
        }
        // The last overhang is always 0, so the maximum is the longest real dissolve.
        return Result(trackA, trackB, overhang.max())
    }

    /**
     * Opacity of the B layer at an OUT time, fading from 1 to 0 across the
     * window; 0 when no window lies under the time.
     */
    fun alphaAt(windows: List<Window>, timeMs: Long): Float {
        val w = windows.find { timeMs in it.fromMs until it.toMs } ?: return 0f
        // Window 4000 for 800 at time 4200 gives 1 - 200/800 = 0.75. durationMs is never 0 here
        // because windows only exist for fades above 0.
        return (1f - (timeMs - w.fromMs).toFloat() / w.durationMs).coerceIn(0f, 1f)
    }
}
