/*
 * Stores the last export's result with a fingerprint string as JSON text and reads it back. toJson
 * writes each ExportOutcome field under a fixed key and fromJson reads the same keys, so both
 * sides must stay in step.
 */
package eu.welbevan.beatmotion.feature.video

import android.net.Uri
import org.json.JSONObject

/**
 * Ergebnis des letzten Exports samt Fingerabdruck, als JSON speicherbar.
 */
data class CachedExport(
    val fingerprint: String,
    val outcome: ExportOutcome,
) {
    fun toJson(): String = JSONObject().apply {
        put(KEY_FINGERPRINT, fingerprint)
        put(KEY_URI, outcome.uri.toString())
        put(KEY_NAME, outcome.displayName)
        put(KEY_SIZE, outcome.fileSizeBytes)
        put(KEY_DURATION, outcome.durationMs)
        // A null MIME type is written as an empty string; fromJson maps a blank value back to
        // null.
        put(KEY_MIME, outcome.videoMimeType.orEmpty())
        put(KEY_WIDTH, outcome.width)
        put(KEY_HEIGHT, outcome.height)
    }.toString()

    companion object {
        /** Liefert `null`, wenn [raw] nicht lesbar ist. */
        fun fromJson(raw: String): CachedExport? = runCatching {
            // Any parse failure, or a missing fingerprint or uri, throws inside runCatching and
            // turns the whole result into null.
            val o = JSONObject(raw)
            // The other fields use opt getters, so a missing one falls back to an empty name or
            // zero.
            CachedExport(
                fingerprint = o.getString(KEY_FINGERPRINT),
                outcome = ExportOutcome(
                    uri = Uri.parse(o.getString(KEY_URI)),
                    displayName = o.optString(KEY_NAME),
                    fileSizeBytes = o.optLong(KEY_SIZE),
                    durationMs = o.optLong(KEY_DURATION),
                    videoMimeType = o.optString(KEY_MIME).ifBlank { null },
                    width = o.optInt(KEY_WIDTH),
                    height = o.optInt(KEY_HEIGHT),
                ),
            )
        }.getOrNull()

        private const val KEY_FINGERPRINT = "fingerprint"
        private const val KEY_URI = "uri"
        private const val KEY_NAME = "name"
        private const val KEY_SIZE = "size"
        private const val KEY_DURATION = "duration"
        private const val KEY_MIME = "mime"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
    }
}
