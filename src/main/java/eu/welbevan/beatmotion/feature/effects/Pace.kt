/*
 * Maps each cutting pace to a target segment length in milliseconds, ranging from 300 ms for
 * STAKKATO to 3200 ms for LANG.
 */
package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes

import eu.welbevan.beatmotion.R

/**
 * Wie lange jedes Bild im Schnitt stehen bleibt.
 */
enum class Pace(@StringRes val labelRes: Int, val targetSegmentMs: Long) {
    STAKKATO(R.string.pace_staccato, 300),
    SCHNELL(R.string.pace_fast, 550),
    ZUEGIG(R.string.pace_brisk, 850),
    MITTEL(R.string.pace_medium, 1_400),
    RUHIG(R.string.pace_calm, 2_200),
    LANG(R.string.pace_long, 3_200),
}
