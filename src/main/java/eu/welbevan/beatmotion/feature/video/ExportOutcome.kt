/*
 * Result of a finished export: location, name, size, duration, MIME type and frame dimensions.
 */
package eu.welbevan.beatmotion.feature.video

import android.net.Uri

data class ExportOutcome(
    val uri: Uri,
    val displayName: String,
    val fileSizeBytes: Long,
    val durationMs: Long,
    val videoMimeType: String?,
    val width: Int,
    val height: Int,
)
