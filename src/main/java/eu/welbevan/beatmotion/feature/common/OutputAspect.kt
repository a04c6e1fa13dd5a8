package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.R

/** Output aspect with its label, hint text and the long-to-short side factor. */
enum class OutputAspect(val label: String, val hintRes: Int, val longSideFactor: Float) {
    /**
     * Portrait stores the same long-to-short factor as landscape; only `ratio` tells the two
     * apart.
     */
    LANDSCAPE_16_9("16:9", R.string.aspect_landscape_hint, 16f / 9f),
    SQUARE_1_1("1:1", R.string.aspect_square_hint, 1f),
    PORTRAIT_9_16("9:16", R.string.aspect_portrait_hint, 16f / 9f);

    /** W/H ratio; portrait inverts the long side factor. */
    val ratio: Float get() = if (this == PORTRAIT_9_16) 1f / longSideFactor else longSideFactor

    companion object {
        /** Restore by enum name; unknown or null names return null. */
        fun fromName(name: String?): OutputAspect? = entries.firstOrNull { it.name == name }
    }
}
