@file:JvmName("ProjectRepositoryKt")

package eu.welbevan.beatmotion.data.repository

import eu.welbevan.beatmotion.feature.video.CutLength
import org.json.JSONObject

/**
 * Liefert den gespeicherten Taktwert nur, wenn er ein gültiger
 * CADENCE-Wert ist, sonst null.
 */
internal fun JSONObject.optBeats(key: String): Int? {
    if (!has(key)) return null
    // A non-numeric value reads as 0 and is kept only if 0 is a cadence value.
    return optInt(key, 0).takeIf { it in CutLength.CADENCE_BEATS }
}
