package eu.welbevan.beatmotion.feature.effects

import kotlin.random.Random

/** Deterministische Auswahl aus einem Pool anhand eines Seeds. */
object StyleVariety {
    /** Derselbe [seed] und [index] liefern dasselbe Element; null bei leerem Pool. */
    fun <T> pick(options: List<T>, seed: Int, index: Int): T? {
        if (options.isEmpty()) return null
        val shuffled = options.shuffled(Random(seed))
        // mod keeps negative indices in range: index -1 with 3 options picks slot 2.
        return shuffled[index.mod(shuffled.size)]
    }
}
