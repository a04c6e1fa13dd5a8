package eu.welbevan.beatmotion.feature.effects

import eu.welbevan.beatmotion.R

/**
 * Stimmungsbasierte Farbkorrektur.
 */
enum class ColorGrade(val labelRes: Int) {
    /**
     * ALL follows this declaration order, so reordering entries changes which styles availableFor
     * offers.
     */
    KEINER(R.string.grade_none),
    SCHWARZWEISS(R.string.grade_bw),
    KONTRAST(R.string.grade_contrast),
    WARM(R.string.grade_warm),
    KUEHL(R.string.grade_cool),
    VINTAGE(R.string.grade_vintage),
    LEBENDIG(R.string.grade_vivid),
    NEON(R.string.grade_neon),
    NOIR(R.string.grade_noir),
    SEPIA(R.string.grade_sepia),
    BLEACH(R.string.grade_bleach),
    CYBERPUNK(R.string.grade_cyberpunk),
    SONNENUNTERGANG(R.string.grade_sunset),

    /** Wechselt zwischen den berechneten Stilen. */
    ABWECHSELND(R.string.varying);

    val isVariety: Boolean get() = this == ABWECHSELND

    companion object {
        /** Die berechneten Stile, ohne [KEINER] und [ABWECHSELND]. */
        val ALL: List<ColorGrade> = entries.filter { it != KEINER && it != ABWECHSELND }

        /**
         * Welche Auswahlwerte zu wie vielen berechneten Stilen passen.
         * [KEINER] ist immer dabei.
         */
        fun availableFor(count: Int): List<ColorGrade> {
            // A negative count yields no styles; a count above ALL.size yields all of them. For
            // example, 2 gives [KEINER, SCHWARZWEISS, KONTRAST, ABWECHSELND].
            val computed = ALL.take(count.coerceIn(0, ALL.size))
            return buildList {
                add(KEINER)
                addAll(computed)
                if (computed.size >= MIN_FOR_VARIATION) add(ABWECHSELND)
            }
        }

        /**
         * Null or unknown names fall back to KEINER. Renaming a constant therefore breaks lookup
         * of stored names.
         */
        fun fromName(name: String?): ColorGrade =
            entries.find { it.name == name } ?: KEINER
    }
}

// Ab so vielen berechneten Stilen wird ABWECHSELND angeboten.
private const val MIN_FOR_VARIATION = 2
