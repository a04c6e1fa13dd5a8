package eu.welbevan.beatmotion.feature.effects

/** Wiederkehrende Schnittmuster als Folge von Segmentlängen. */
object Shapes {
    /**
     * All values are powers of two. Totals differ, for example 128 for GLEICHMAESSIG and 80 for
     * SYNKOPE.
     */
    val GLEICHMAESSIG = listOf(32, 32, 32, 32)
    val ATEM = listOf(32, 32, 32, 16, 16)
    val SYNKOPE = listOf(16, 16, 8, 8, 32)
    val AUFBAU = listOf(64, 32, 32, 16)
}
