package eu.welbevan.beatmotion.data.repository

/**
 * Entscheidet, ob ein Medienpfad auf einem entfernten Server liegt.
 * file ist lokal, content nur bei bekannten lokalen Providern.
 */
object RemoteSources {

    val LOCAL_AUTHORITIES = setOf(
        "media",
        "com.android.providers.media.documents",
        "com.android.externalstorage.documents",
        "com.android.providers.downloads.documents",
    )

    /**
     * A null or unknown scheme counts as remote.
     */
    fun isRemote(scheme: String?, authority: String?): Boolean = when {
        scheme == "file" -> false
        // A null authority is never in the set, so it counts as remote.
        scheme == "content" -> authority !in LOCAL_AUTHORITIES
        else -> true
    }
}
