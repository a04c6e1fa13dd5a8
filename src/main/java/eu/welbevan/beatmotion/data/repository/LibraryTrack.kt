package eu.welbevan.beatmotion.data.repository

import android.net.Uri

/** Ein Musikstück aus der Medienbibliothek des Geräts; [artist] ist null, wo keiner bekannt ist. */
data class LibraryTrack(
    val uri: Uri,
    val title: String,
    val artist: String?,
    val durationMs: Long,
)
