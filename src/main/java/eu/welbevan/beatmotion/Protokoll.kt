package eu.welbevan.beatmotion

import android.net.Uri

/**
 * Log-Helfer: Quellen (Dateinamen, URIs) erscheinen im Log nur als kurzes Kennzeichen aus
 * Endung und Prüfsumme, nie mit Namen oder Pfad.
 */
object Protokoll {

    /** "content://media/#1a2b3c4d.mp4" — Schema und Anbieter bleiben, der Pfad nicht. */
    fun quelle(uri: Uri): String = "${uri.scheme}://${uri.authority.orEmpty()}/${quelle(uri.lastPathSegment)}"

    /** "#1a2b3c4d.mp4" für einen Namen, "?" ohne Namen. */
    fun quelle(name: String?): String {
        if (name.isNullOrEmpty()) return "?"
        val extension = name.substringAfterLast('.', "").takeIf { it.length in 1..5 }
        return "#%08x".format(name.hashCode()) + (extension?.let { ".$it" } ?: "")
    }
}
