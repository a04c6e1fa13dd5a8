package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/**
 * Ein visueller Effekt über dem Video. KEINER steht für die bewusste Wahl
 * ohne Effekt.
 */
enum class VisualEffect(@StringRes val labelRes: Int) {
    KEINER(R.string.effect_off),
    WEICHZEICHNER(R.string.effect_blur),
    GLITCH(R.string.effect_glitch),
    VIGNETTE(R.string.effect_vignette),
    KOERNUNG(R.string.effect_grain),
    FARBSAUM(R.string.effect_fringe),
    PIXEL(R.string.effect_mosaic),
    SCANLINES(R.string.effect_scanlines),
    SPIEGELUNG(R.string.effect_mirror),
    LEUCHTEN(R.string.effect_glow),
    /** Wechselnde Effekte. */
    ABWECHSELND(R.string.varying);

    val isVariety: Boolean get() = this == ABWECHSELND

    companion object {
        /** Alle echten Effekte, ohne KEINER und ABWECHSELND. */
        val ALL: List<VisualEffect> = values().filter { it != KEINER && it != ABWECHSELND }

        /**
         * Unknown names fall back to KEINER, meaning no effect.
         */
        fun fromName(name: String): VisualEffect =
            values().firstOrNull { it.name == name } ?: KEINER

        /**
         * Auswahl: KEINER, die ersten [count] Effekte aus [ALL] und ab 2
         * Effekten auch ABWECHSELND.
         */
        fun availableFor(count: Int): List<VisualEffect> {
            // A negative count leaves only KEINER, and a count above ALL.size is capped.
            val base = ALL.take(count.coerceIn(0, ALL.size))
            // For example, count 1 gives [KEINER, WEICHZEICHNER], and count 2 gives [KEINER,
            // WEICHZEICHNER, GLITCH, ABWECHSELND].
            return listOf(KEINER) + base + if (base.size >= 2) listOf(ABWECHSELND) else emptyList()
        }
    }
}
