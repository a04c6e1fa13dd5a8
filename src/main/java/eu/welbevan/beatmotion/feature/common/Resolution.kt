/*
 * Named resolution tiers keyed by their short-side pixel count; dimensions scales the long side by
 * the aspect and swaps the two sides for portrait output.
 */
package eu.welbevan.beatmotion.feature.common

import kotlin.math.roundToInt

enum class Resolution(val label: String, val shortSide: Int) {
    P360("360p", 360),
    P480("480p", 480),
    P720("720p", 720),
    P1080("1080p", 1080),
    P1440("2K", 1440),
    P2160("4K", 2160),
    ;

    /** Output pixel dimensions for [aspect], both sides even. */
    fun dimensions(aspect: OutputAspect): Pair<Int, Int> {
        val long = (shortSide * aspect.longSideFactor).roundToInt()
        // Drops one pixel from an odd side, e.g. a long side of 1281 becomes 1280.
        val evenLong = long - (long % 2)
        val evenShort = shortSide - (shortSide % 2)
        return if (aspect == OutputAspect.PORTRAIT_9_16) evenShort to evenLong else evenLong to evenShort
    }
}
