package eu.welbevan.beatmotion.feature.video

import eu.welbevan.beatmotion.feature.audio.BeatGrid
import eu.welbevan.beatmotion.feature.audio.EnergyProfile
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Berechnet zu einem Beat-Grid einen [CutPlan]:
 *
 * 1. **Dynamisches Schnittbild:** Ausgangsmuster (in Achteln) pro Segment wird mit der lokalen
 *    Energie moduliert (Länge halbiert/verdoppelt sich) und auf Drops ausgerichtet — umschaltbar per
 *    [CutLimits.dynamicMix].
 * 2. **Verteilung:** bevorzugt werden die am seltensten genutzten Clips, bereits genutzte Clip-Fenster
 *    werden abgewertet, und Bilder werden nach kurz zuvor gezeigten Bildern seltener gewählt.
 * 3. **Fensterwahl:** jedes Segment startet dort, wo das Clip-Material laut Analyse am interessantesten ist.
 */
object CutPlanner {

    fun plan(
        materials: List<ClipMaterial>,
        analyses: Map<String, ClipAnalysis>,
        grid: BeatGrid,
        songDurationMs: Long,
        limits: CutLimits
    ): CutPlan {
        if (materials.isEmpty() || grid.bpm <= 0f) return CutPlan.EMPTY
        val eighthMs = grid.eighthIntervalMs
        // All pattern lengths are capped to the longest clip, so at least one clip can fit a full
        // segment.
        val maxClipEighths = (materials.maxOf { it.durationMs } / eighthMs).toInt()
        if (maxClipEighths < 1) return CutPlan.EMPTY

        // Feste Taktlänge ODER Ausgangsmuster entlang der Zieltaktlänge dehnen — clipbegrenzt.
        val basePattern: List<Int> = when {
            limits.fixedCadence -> limits.pattern.map { it.coerceAtMost(maxClipEighths) }
            else -> scalePattern(limits.pattern, eighthMs, limits.targetSegmentMs)
                .map { it.coerceAtMost(maxClipEighths) }
        }
        val firstBeat = limits.audioStartMs?.let { grid.snapToBeat(it) } ?: grid.firstBeatMs
        val startEighth = grid.nearestBeatIndex(firstBeat) * CutLength.PER_BEAT
        val availableMs = (songDurationMs - firstBeat).coerceAtLeast(0L)
        val effectiveTotal = min(limits.maxTotalDurationMs, availableMs)
        if (effectiveTotal < eighthMs) return CutPlan.EMPTY

        val segments = mutableListOf<CutSegment>()
        val coverage = mutableMapOf<String, MutableList<LongRange>>()
        val usageCount = mutableMapOf<String, Int>()
        // Merkt sich für die letzten Segmente, ob sie ein Bild waren.
        val recentImages = ArrayDeque<Boolean>()
        val originMs = grid.subBeatTimeMs(startEighth)

        var eighthIndex = startEighth
        var baseIndex = 0
        var consumedMs = 0L
        while (consumedMs < effectiveTotal && segments.size < limits.maxSegments) {
            var eighths = basePattern[baseIndex % basePattern.size]
            val cutTime = grid.subBeatTimeMs(eighthIndex)
            if (limits.dynamicMix && !limits.energy.isEmpty) {
                val modulated = modulate(eighths, limits.energy.at(cutTime)).coerceAtMost(maxClipEighths)
                eighths = cutOnDrop(modulated, eighthIndex, cutTime, grid, limits.energy)
            }
            val onDrop = startsOnDrop(cutTime, grid, limits.energy)

            // The last segment is trimmed to whole eighths that still fit into the remaining time.
            val maxFits = floor((effectiveTotal - consumedMs) / eighthMs).toInt()
            if (maxFits < 1) break
            if (eighths > maxFits) eighths = maxFits
            // Fitting is checked against the full eighth count even if an image later takes fewer
            // eighths, so the chosen clip always covers the recorded segment.
            val clipDurationMs = grid.subBeatTimeMs(eighthIndex + eighths) - cutTime
            if (clipDurationMs <= 0) break

            val pick = pickWindow(
                materials, analyses, clipDurationMs, coverage, usageCount,
                recentImages.count { it }, recentImages.lastOrNull() == true,
                limits.shuffleSeed, segments.size
            ) ?: break
            val isImage = materials.firstOrNull { it.id == pick.clipId }?.isImage == true
            val takeEighths = if (isImage) {
                // With a fixed cadence an image may run longer than the pattern entry, up to the
                // remaining space; otherwise it never exceeds the pattern entry.
                if (limits.fixedCadence) limits.imageEighths.coerceIn(1, maxFits)
                else limits.imageEighths.coerceIn(1, eighths)
            } else {
                eighths
            }
            val endEighth = eighthIndex + takeEighths
            val segmentDurationMs = grid.subBeatTimeMs(endEighth) - cutTime
            segments += CutSegment(
                pick.clipId, pick.startMs, segmentDurationMs, eighthIndex, takeEighths,
                onDrop = onDrop
            )
            // The recorded window lets scoreFor penalize later picks that reuse the same material.
            coverage.getOrPut(pick.clipId) { mutableListOf() }
                .add(pick.startMs until pick.startMs + segmentDurationMs)
            usageCount[pick.clipId] = (usageCount[pick.clipId] ?: 0) + 1
            recentImages.addLast(isImage)
            while (recentImages.size > IMAGE_SPREAD_WINDOW) recentImages.removeFirst()

            // Consumed time is read from grid positions relative to originMs rather than summed,
            // so rounding in individual segment durations does not accumulate.
            consumedMs = grid.subBeatTimeMs(endEighth) - originMs
            eighthIndex = endEighth
            baseIndex++
        }

        if (segments.isEmpty()) return CutPlan.EMPTY
        var usedTotalMs = 0L
        for (segment in segments) {
            usedTotalMs += segment.durationMs
        }
        return CutPlan(
            segments = segments,
            audioStartMs = firstBeat,
            totalDurationMs = usedTotalMs,
            bpm = grid.bpm,
            pattern = basePattern
        )
    }

    /** Bester Start eines Clips für ein Segment der Länge [durationMs]; null, wenn der Clip zu kurz ist. */
    fun bestStartFor(
        material: ClipMaterial,
        analysis: ClipAnalysis?,
        durationMs: Long,
        used: List<LongRange> = emptyList()
    ): Long? = bestWindow(material, analysis, durationMs, used)?.startMs

    /** Ausgangsmuster entlang der Zieltaktlänge dehnen. */
    internal fun scalePattern(
        pattern: List<Int>,
        eighthMs: Double,
        targetSegmentMs: Long
    ): List<Int> {
        if (pattern.isEmpty()) return listOf(32)
        val avgPattern = pattern.average()
        val targetEighths = targetSegmentMs / (avgPattern * eighthMs)
        val factor = listOf(0.125, 0.25, 0.5, 1.0, 2.0, 4.0)
            .minByOrNull { abs(ln(it / targetEighths)) } ?: 1.0
        return pattern.map { base ->
            val stretched = max(CutLength.AUTO_MINIMUM, (base * factor).roundToInt())
            CutLength.quantize(stretched)
        }
    }

    /** Ruhiger Energie → doppelte Achtelanzahl, straffer Energie → halbe. Auf Achtel quantisiert. */
    internal fun modulate(baseEighths: Int, energy: Float): Int {
        // Energy 0.5 leaves the length unchanged, 0 doubles it and 1 halves it. For example, 8
        // eighths at energy 1 give 2^-1 · 8 = 4 before quantizing, and the result never drops
        // below 2 eighths.
        val factor = 2.0.pow((EnergyProfile.NEUTRAL - energy.coerceIn(0f, 1f)) * 2.0)
        return CutLength.quantize(max(CutLength.AUTO_MINIMUM, (baseEighths * factor).roundToInt()))
    }

    /** Liegt der nächste Drop innerhalb des Segments, endet das Segment exakt auf dem Drop. */
    internal fun cutOnDrop(eighths: Int, gridIndex: Int, startMs: Long, grid: BeatGrid, energy: EnergyProfile): Int {
        val nextDrop = energy.nextDropAfter(startMs) ?: return eighths
        // The drop is converted to an eighth index counted from firstBeatMs, so gridIndex must use
        // the same origin.
        val eighthsToDrop = ((nextDrop - grid.firstBeatMs) / grid.eighthIntervalMs).roundToInt() - gridIndex
        // Nur verkürzen, nie auf weniger als zwei Achtel
        return if (eighthsToDrop >= CutLength.AUTO_MINIMUM && eighthsToDrop < eighths) eighthsToDrop else eighths
    }

    /** Liegt [startMs] höchstens ein Achtel von einem Drop entfernt? */
    internal fun startsOnDrop(startMs: Long, grid: BeatGrid, energy: EnergyProfile): Boolean {
        if (energy.isEmpty) return false
        // The tolerance is at least 1 ms, so a drop exactly on the cut still matches on very fast
        // grids.
        val tolerance = grid.eighthIntervalMs.toLong().coerceAtLeast(1L)
        return energy.dropsMs.any { abs(it - startMs) <= tolerance }
    }

    private fun pickWindow(
        materials: List<ClipMaterial>,
        analyses: Map<String, ClipAnalysis>,
        durationMs: Long,
        usedRanges: Map<String, List<LongRange>>,
        usageCount: Map<String, Int>,
        recentImages: Int = 0,
        previousWasImage: Boolean = false,
        seed: Int = 0,
        step: Int = 0
    ): Pick? {
        val fitting = materials.filter { it.durationMs >= durationMs }
        if (fitting.isEmpty()) return null
        val videoAvailable = fitting.any { !it.isImage }
        // After an image, images are dropped only while at least one fitting video remains;
        // otherwise two images may follow each other.
        val pool = if (!allowsImage(previousWasImage, videoAvailable)) {
            fitting.filter { !it.isImage }
        } else fitting
        if (pool.isEmpty()) return null
        // Only the least-used clips compete for a slot, so every clip is used before any clip is
        // used twice.
        val minUsage = pool.minOf { usageCount[it.id] ?: 0 }
        val leastUsed = pool.filter { (usageCount[it.id] ?: 0) == minUsage }

        // Image scores are scaled by the share of images among recent segments. For example, 2 of
        // 4 gives 1 - 0.5 · 0.8 = 0.6.
        val picks = leastUsed.mapNotNull { material ->
            bestWindow(material, analyses[material.id], durationMs, usedRanges[material.id] ?: emptyList())
                ?.let { it.copy(score = it.score * imageSpreadFactor(material.isImage, recentImages)) }
        }
        if (picks.isEmpty()) return null
        return picks[chooseIndex(picks.map { it.score }, seed, step)]
    }

    /** Wählt unter den nahezu gleichwertigen Bestwerten per Seed zufällig einen Index. */
    internal fun chooseIndex(scores: List<Float>, seed: Int, step: Int): Int {
        if (scores.isEmpty()) return -1
        val maxScore = scores.max()
        val candidates = scores.indices.filter { scores[it] >= maxScore - SCORE_TOLERANCE }
        // The generator is seeded from seed and step, so the same seed always reproduces the same
        // choice among near-equal candidates.
        return if (candidates.size == 1) candidates.first()
        else candidates[Random(seed * 31 + step).nextInt(candidates.size)]
    }

    /** Wertet Bilder ab, je mehr Bilder in den letzten Segmenten vorkamen. */
    internal fun imageSpreadFactor(isImage: Boolean, recentImages: Int): Float =
        if (isImage && recentImages > 0) {
            (1f - (recentImages / IMAGE_SPREAD_WINDOW.toFloat()).coerceIn(0f, 1f) * IMAGE_SPREAD_PENALTY)
                .coerceAtLeast(0.05f)
        } else 1f

    private fun bestWindow(
        material: ClipMaterial,
        analysis: ClipAnalysis?,
        durationMs: Long,
        used: List<LongRange>
    ): Pick? {
        val maxStart = material.durationMs - durationMs
        if (maxStart < 0) return null
        // Images always start at 0 with the same neutral score as a clip without analysis.
        if (material.isImage) return Pick(material.id, 0L, ClipAnalysis.NEUTRAL_INTEREST) // Bild: Peak-Auswahl gegenstandslos
        if (maxStart == 0L) return Pick(material.id, 0L, scoreFor(analysis, 0, durationMs, used))
        // The stride is at least 100 ms to bound the scan. A maxStart that is not a multiple of
        // the stride is not tried.
        val stride = (analysis?.strideMs?.toLong() ?: 500L).coerceAtLeast(100L)
        var bestStart = 0L
        var bestScore = -Float.MAX_VALUE
        var start = 0L
        while (start <= maxStart) {
            val score = scoreFor(analysis, start, durationMs, used)
            // The strict comparison keeps the earliest start when scores tie.
            if (score > bestScore) {
                bestScore = score
                bestStart = start
            }
            start += stride
        }
        return Pick(material.id, bestStart, bestScore)
    }

    private fun scoreFor(
        analysis: ClipAnalysis?,
        startMs: Long,
        durationMs: Long,
        used: List<LongRange>
    ): Float {
        val endMs = startMs + durationMs
        val interest = analysis?.meanInterest(startMs, endMs) ?: ClipAnalysis.NEUTRAL_INTEREST
        val overlapMs = used.sumOf { range ->
            max(0L, min(endMs, range.last + 1) - max(startMs, range.first))
        }
        return interest - (overlapMs.toFloat() / durationMs) * OVERLAP_PENALTY
    }

    /** Ein Bild gilt nicht direkt nach einem Bild, solange ein Video passt. */
    internal fun allowsImage(previousWasImage: Boolean, videoAvailable: Boolean): Boolean =
        !previousWasImage || !videoAvailable

    private data class Pick(val clipId: String, val startMs: Long, val score: Float)

    /** Maximaler Abzug für Bilder, wenn das ganze Fenster aus Bildern bestand. */
    const val IMAGE_SPREAD_PENALTY = 0.8f

    /** Anzahl der zuletzt geplanten Segmente, die für die Bildverteilung betrachtet werden. */
    const val IMAGE_SPREAD_WINDOW = 4

    /** Abzug pro überlappendem Anteil eines bereits genutzten Clip-Fensters. */
    private const val OVERLAP_PENALTY = 1.5f

    /** Interest-Differenz, unterhalb derer Kandidaten als gleichwertig gelten (→ Seed-Zufall). */
    const val SCORE_TOLERANCE = 0.15f
}
