package eu.welbevan.beatmotion.data.repository

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Die Musik auf dem Gerät aus dem MediaStore (nur Einträge, die als Musik gelten), für die
 * Musikbibliothek. Lesen braucht READ_MEDIA_AUDIO (bis Android 12 READ_EXTERNAL_STORAGE).
 */
class MusicLibraryRepository(private val context: Context) {

    /** Alle Musikstücke, nach Titel sortiert (ohne Rücksicht auf Groß-/Kleinschreibung). */
    suspend fun tracks(): List<LibraryTrack> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(
            collection,
            PROJECTION,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
        )?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val title = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val duration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        LibraryTrack(
                            uri = ContentUris.withAppendedId(collection, cursor.getLong(id)),
                            title = cursor.getString(title).orEmpty(),
                            // MediaStore writes "<unknown>" where a file names no artist.
                            artist = cursor.getString(artist)?.takeIf { it.isNotBlank() && it != MediaStore.UNKNOWN_STRING },
                            durationMs = cursor.getLong(duration),
                        ),
                    )
                }
            }
        } ?: emptyList()
    }

    /** Die Stücke, deren Titel oder Interpret [query] enthält; eine leere Suche lässt alle stehen. */
    fun filter(tracks: List<LibraryTrack>, query: String): List<LibraryTrack> {
        val q = query.trim()
        if (q.isEmpty()) return tracks
        return tracks.filter { it.title.contains(q, ignoreCase = true) || it.artist?.contains(q, ignoreCase = true) == true }
    }

    private companion object {
        val PROJECTION = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
        )
    }
}
