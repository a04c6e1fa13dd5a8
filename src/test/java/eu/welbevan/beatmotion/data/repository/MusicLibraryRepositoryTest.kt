/*
 * Replaces the device's MediaStore with a small SQLite-backed provider, fills it with tracks and
 * checks what MusicLibraryRepository lists and filters. Because the provider passes projection,
 * selection and sort order straight into SQLite, the repository's real query clauses decide the
 * result.
 */
package eu.welbevan.beatmotion.data.repository

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicLibraryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The device's media provider, its audio table held in SQLite as MediaStore does. */
    class MediaStoreProvider : ContentProvider() {
        // An in-memory database with no file, living only as long as this provider instance.
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, is_music INTEGER)")
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            db.query("audio", projection, selection, args, null, null, sortOrder)
        // Returns the content URI with the new row id appended, which gives a track the URI the
        // repository is expected to report.
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert("audio", null, values))
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    private fun MediaStoreProvider.add(title: String, artist: String, durationMs: Long, music: Boolean = true): Uri =
        insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put("title", title); put("artist", artist); put("duration", durationMs); put("is_music", if (music) 1 else 0)
            },
        )

    @Test
    fun listsTheDevicesMusicByTitleAndFiltersByTitleOrArtist() {
        // Registers the provider under MediaStore's authority, so queries through the context's
        // content resolver reach it.
        val store = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        store.add("Zebra", "Die Ärzte", 180_000)
        val alpha = store.add("Alpha", MediaStore.UNKNOWN_STRING, 200_000)
        store.add("beat it", "Michael", 250_000)
        // Stored with is_music 0, it must not appear in the list.
        store.add("Klingelton", "Hersteller", 3_000, music = false)
        val library = MusicLibraryRepository(context)

        val tracks = runBlocking { library.tracks() }

        // Plain binary ordering would put "Zebra" before "beat it", so this order shows that
        // sorting ignores case.
        assertEquals(listOf("Alpha", "beat it", "Zebra"), tracks.map { it.title })
        assertEquals(LibraryTrack(alpha, "Alpha", null, 200_000), tracks[0])
        // Upper-case input with an umlaut still matches "Die Ärzte", so the artist match ignores
        // case.
        assertEquals(listOf("Zebra"), library.filter(tracks, "ÄRZTE").map { it.title })
        // The padding around " Beat " is dropped before matching, and an empty query returns the
        // whole list unchanged.
        assertEquals(listOf("beat it"), library.filter(tracks, " Beat ").map { it.title })
        assertEquals(tracks, library.filter(tracks, ""))
    }
}
