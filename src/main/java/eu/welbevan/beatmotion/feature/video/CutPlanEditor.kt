package eu.welbevan.beatmotion.feature.video

import eu.welbevan.beatmotion.feature.audio.BeatGrid

/**
 * Editing of a cut plan: edits change the plan, never the source, and structural edits
 * re-anchor all slots to the 8th-note grid, so starts fall exactly on an 8th-note marker and
 * timestamps come from the grid.
 */
object CutPlanEditor {

    /** Allowed slot lengths in 8th-notes. */
    val LENGTH_CHOICES = CutLength.CHOICES

    /** Moves slot [index] by [delta] positions; time anchors are recomputed afterwards. */
    fun move(plan: CutPlan, index: Int, delta: Int, grid: BeatGrid): CutPlan {
        // An out-of-range source or target returns the same plan unchanged. After removeAt the
        // list is one shorter, so target is still a valid insert index and the slot ends up
        // exactly at target.
        val target = index + delta
        if (index !in plan.segments.indices || target !in plan.segments.indices) return plan
        val segments = plan.segments.toMutableList()
        segments.add(target, segments.removeAt(index))
        return plan.copy(segments = segments).reindex(grid)
    }

    /** Removes the slot; the rhythm compacts, no hole remains. The last slot is kept. */
    fun remove(plan: CutPlan, index: Int, grid: BeatGrid): CutPlan {
        // The only remaining slot is never removed, because an empty plan would re-anchor to
        // CutPlan.EMPTY.
        if (index !in plan.segments.indices || plan.segments.size <= 1) return plan
        val segments = plan.segments.toMutableList()
        segments.removeAt(index)
        return plan.copy(segments = segments).reindex(grid)
    }

    /**
     * Replaces the clip of slot [index] with [material]. The slot length shrinks to the largest
     * choice that fits the new clip, and the source start is picked by the planner.
     */
    fun replaceClip(
        plan: CutPlan,
        index: Int,
        material: ClipMaterial,
        analysis: ClipAnalysis?,
        grid: BeatGrid,
    ): CutPlan {
        if (index !in plan.segments.indices) return plan
        val segment = plan.segments[index]
        // If no length choice fits the new clip, the replacement is refused and the plan is
        // returned as is.
        val eighths = largestFitting(segment.eighths, material.durationMs, grid) ?: return plan
        val durationMs = eighthsToMs(eighths, grid)
        val start = CutPlanner.bestStartFor(material, analysis, durationMs) ?: 0L
        val segments = plan.segments.toMutableList()
        segments[index] = segment.copy(
            clipId = material.id, sourceStartMs = start, durationMs = durationMs, eighths = eighths,
        )
        return plan.copy(segments = segments).reindex(grid)
    }

    /**
     * Sets the slot length in 8th-notes, limited to what the clip can hold. The source start is
     * kept if the longer section still fits, otherwise the planner picks a new one.
     */
    fun setLength(
        plan: CutPlan,
        index: Int,
        eighths: Int,
        material: ClipMaterial,
        analysis: ClipAnalysis?,
        grid: BeatGrid,
    ): CutPlan {
        if (index !in plan.segments.indices || eighths < 1) return plan
        val clamped = largestFitting(eighths, material.durationMs, grid) ?: return plan
        val durationMs = eighthsToMs(clamped, grid)
        val segment = plan.segments[index]
        val start = when {
            // A start that still fits the new duration is kept, so the chosen source section does
            // not jump.
            segment.sourceStartMs + durationMs <= material.durationMs -> segment.sourceStartMs
            else -> CutPlanner.bestStartFor(material, analysis, durationMs) ?: 0L
        }
        val segments = plan.segments.toMutableList()
        segments[index] = segment.copy(sourceStartMs = start, durationMs = durationMs, eighths = clamped)
        return plan.copy(segments = segments).reindex(grid)
    }

    /** Sets the source start of the slot, clamped so the section stays inside the clip. */
    fun setSourceStart(
        plan: CutPlan, index: Int, startMs: Long,
        material: ClipMaterial, grid: BeatGrid,
    ): CutPlan {
        if (index !in plan.segments.indices) return plan
        val segment = plan.segments[index]
        // If the clip is shorter than the slot, latest becomes 0 and the start is pinned to the
        // clip's beginning.
        val latest = (material.durationMs - segment.durationMs).coerceAtLeast(0L)
        val segments = plan.segments.toMutableList()
        segments[index] = segment.copy(sourceStartMs = startMs.coerceIn(0L, latest))
        return plan.copy(segments = segments).reindex(grid)
    }

    /** Sets the crop offset of the slot, each axis clamped to -1..1. */
    fun setCropOffset(plan: CutPlan, index: Int, x: Float, y: Float): CutPlan {
        if (index !in plan.segments.indices) return plan
        val segments = plan.segments.toMutableList()
        segments[index] = segments[index].copy(
            cropOffsetX = x.coerceIn(-1f, 1f),
            cropOffsetY = y.coerceIn(-1f, 1f),
        )
        // A crop offset does not change timing, so no re-anchoring is done here.
        return plan.copy(segments = segments)
    }

    /** Sets or clears the Ken Burns move of the slot, each value clamped to -1..1. */
    fun setKenBurns(plan: CutPlan, index: Int, move: KenBurnsMove?): CutPlan {
        if (index !in plan.segments.indices) return plan
        val segments = plan.segments.toMutableList()
        segments[index] = segments[index].copy(
            kenBurns = move?.copy(
                zoom = move.zoom.coerceIn(-1f, 1f),
                panX = move.panX.coerceIn(-1f, 1f),
                panY = move.panY.coerceIn(-1f, 1f),
            ),
        )
        return plan.copy(segments = segments)
    }

    /**
     * Re-anchor every slot to the 8th-note grid: starts in a continuous 8th-note sequence
     * (compacted - no hole after a removal), slot length exactly on the grid marker
     * (subBeatTimeMs(to) - subBeatTimeMs(from)).
     */
    private fun CutPlan.reindex(grid: BeatGrid): CutPlan {
        if (segments.isEmpty()) return CutPlan.EMPTY
        // The first slot starts on the beat nearest audioStartMs, and each later slot starts where
        // the previous one ended. This leaves no gaps, even after a removal.
        var cursor = grid.nearestBeatIndex(audioStartMs) * CutLength.PER_BEAT
        val anchored = segments.map { segment ->
            val end = cursor + segment.eighths
            // Each duration is the difference between two grid markers, so per-marker rounding
            // does not add up across slots. For example, 16 steps at cursor 64 span
            // subBeatTimeMs(80) - subBeatTimeMs(64).
            val durationMs = grid.subBeatTimeMs(end) - grid.subBeatTimeMs(cursor)
            segment.copy(subBeatIndex = cursor, durationMs = durationMs).also { cursor = end }
        }
        return copy(segments = anchored, totalDurationMs = anchored.sumOf { it.durationMs })
    }

    /**
     * This measures from grid marker 0. On a grid with varying tempo it can differ from the
     * duration that re-anchoring later assigns at the slot's real position.
     */
    private fun eighthsToMs(eighths: Int, grid: BeatGrid): Long =
        grid.subBeatTimeMs(eighths) - grid.subBeatTimeMs(0)

    /** Returns [wanted] if it fits the clip, otherwise the largest length choice that does, or null. */
    private fun largestFitting(wanted: Int, clipDurationMs: Long, grid: BeatGrid): Int? {
        // The wanted length is returned as is when it fits, even if it is not one of
        // LENGTH_CHOICES.
        if (eighthsToMs(wanted, grid) <= clipDurationMs) return wanted
        return CutLength.largestFitting(wanted, clipDurationMs, grid.eighthIntervalMs)
    }
}
