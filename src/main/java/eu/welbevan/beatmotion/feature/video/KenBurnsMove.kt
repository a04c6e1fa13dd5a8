package eu.welbevan.beatmotion.feature.video

import kotlin.math.abs

/**
 * Eigener Schwenk eines Segments, jeder Wert in -1..1: [zoom] > 0 fährt hinein, < 0 heraus;
 * [panX]/[panY] verschieben den Ausschnitt über das Segment.
 */
data class KenBurnsMove(
    val zoom: Float = 0f,
    val panX: Float = 0f,
    val panY: Float = 0f,
) {
    val isStill: Boolean get() = zoom == 0f && panX == 0f && panY == 0f

    /** Skalierung bei [progress] 0..1; mit Schwenk mindestens so groß, dass kein Rand sichtbar wird. */
    fun scaleAt(progress: Float): Float {
        val p = progress.coerceIn(0f, 1f)
        val zoomPart = RANGE * abs(zoom) * if (zoom >= 0f) p else 1f - p
        val panPart = if (panX != 0f || panY != 0f) RANGE else 0f
        return 1f + maxOf(zoomPart, panPart)
    }

    /** Versatz in NDC bei [progress]: läuft von -pan/2 bis +pan/2 und bleibt innerhalb von scaleAt - 1. */
    fun offsetAt(progress: Float): Pair<Float, Float> {
        val limit = scaleAt(progress) - 1f
        val t = progress.coerceIn(0f, 1f) - 0.5f
        return Pair((panX * t * 2f * limit).coerceIn(-limit, limit), (panY * t * 2f * limit).coerceIn(-limit, limit))
    }

    private companion object {
        /** Wie der automatische Ken Burns: höchstens 12 %. */
        const val RANGE = 0.12f
    }
}
