package eu.welbevan.beatmotion.feature.ui

/**
 * Was gerade im Hintergrund arbeitet und wie weit es ist.
 * [progress] (0..1) zeigt messbaren Fortschritt; `null` heißt unbestimmt.
 */
data class WorkState(
    val label: String,
    val progress: Float? = null,
    val detail: String? = null,
    val counter: String? = null,
    val parameters: String? = null,
    val startedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * Recomputed on every read. remainingMs() extrapolates it: 20 s elapsed at 0.25 gives 80 s
     * total, so 60 s left.
     */
    val elapsedMs: Long get() = System.currentTimeMillis() - startedAtMs
    /** Grobe Restzeitschätzung aus Laufzeit und Fortschritt; `null` wenn unbekannt. */
    fun remainingMs(): Long? =
        progress?.takeUnless { it <= 0.03f }?.let { p ->
            ((elapsedMs / p) - elapsedMs).toLong().coerceAtLeast(0)
        }
}
