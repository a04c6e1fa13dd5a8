package eu.welbevan.beatmotion.feature.video

import android.net.Uri

/**
 * Eine Quelle, wie Komposition und Vorschau sie brauchen. [width]/[height] sind die
 * gedrehten Anzeigemaße, 0 = unbekannt; Bilder tragen die virtuelle Dauer.
 */
data class MediaRef(
    val uri: Uri,
    val isImage: Boolean,
    val durationMs: Long,
    val mimeType: String? = null,
    val width: Int = 0,
    val height: Int = 0,
) {
    /** Ganze Länge der Quelle, gegen die Ausschnitte begrenzt werden. */
    val fullDurationMs: Long get() = durationMs
}
