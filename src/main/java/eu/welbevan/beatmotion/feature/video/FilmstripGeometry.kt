package eu.welbevan.beatmotion.feature.video

/**
 * Lage des Segment-Fensters auf dem Filmstreifen: Anteile 0..1 der Clip-Länge und zurück.
 */
object FilmstripGeometry {

    /**
     * Fensterstart für eine Position [fraction] auf dem Streifen; so begrenzt, dass das Fenster
     * ganz im Clip liegt (ein Fenster länger als der Clip startet bei 0).
     */
    fun startAt(fraction: Float, windowDurationMs: Long, clipDurationMs: Long): Long {
        val maxStart = (clipDurationMs - windowDurationMs).coerceAtLeast(0L)
        return (fraction.coerceIn(0f, 1f) * clipDurationMs).toLong().coerceIn(0L, maxStart)
    }

    /** Fensterstart als Anteil des Streifens. */
    fun startFraction(startMs: Long, clipDurationMs: Long): Float =
        if (clipDurationMs <= 0) 0f else (startMs.toFloat() / clipDurationMs).coerceIn(0f, 1f)

    /** Fensterbreite als Anteil des Streifens. */
    fun widthFraction(windowDurationMs: Long, clipDurationMs: Long): Float =
        if (clipDurationMs <= 0) 1f else (windowDurationMs.toFloat() / clipDurationMs).coerceIn(0f, 1f)
}
