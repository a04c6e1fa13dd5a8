/*
 * Models shared media as one song URI, or lists of video or image URIs.
 */
package eu.welbevan.beatmotion.feature.ui

import android.net.Uri

sealed interface SharedMedia {
    data class Song(val uri: Uri) : SharedMedia
    data class Videos(val uris: List<Uri>) : SharedMedia
    data class Images(val uris: List<Uri>) : SharedMedia
}
