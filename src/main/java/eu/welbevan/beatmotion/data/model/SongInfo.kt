package eu.welbevan.beatmotion.data.model

import android.net.Uri

/** Metadaten des ausgewählten Songs. */
data class SongInfo(
    val uri: Uri,
    val displayName: String,
    val durationMs: Long,
)
