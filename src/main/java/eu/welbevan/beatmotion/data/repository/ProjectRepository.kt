package eu.welbevan.beatmotion.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Legt den Entwurf als JSON in den Projektordner ab. Projekte enthalten nur
 * Referenzen auf die Medien (content-URIs), keine Kopien.
 */
class ProjectRepository(private val context: Context) {

    /**
     * The folder is recreated on every access, so it reappears if deleted; a failed mkdirs is not
     * reported here.
     */
    private val directory: File
        get() = File(context.filesDir, "projects").apply { mkdirs() }

    // Dateizugriff und JSON-Parsing im Hintergrund.
    suspend fun list(): List<ProjectEntry> = withContext(Dispatchers.IO) {
        // listFiles yields null when the folder cannot be read, which becomes an empty list. Files
        // that fail to read or parse are skipped.
        directory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .mapNotNull { file -> runCatching { SavedProject.fromJson(file.readText()) }.getOrNull() }
            .sortedByDescending { it.savedAtMillis }
            .map { project ->
                ProjectEntry(
                    project = project,
                    // Alle Clips und der Song müssen noch lesbar sein.
                    mediaAccessible = (project.clipUris + project.songUri)
                        .all { canRead(it) },
                )
            }
    }

    /** Fehler beim Schreiben werden nur protokolliert. */
    suspend fun save(project: SavedProject) {
        withContext(Dispatchers.IO) {
            // The file name comes from the id, so saving the same id again replaces the earlier
            // file.
            runCatching { File(directory, "${project.id}.json").writeText(project.toJson()) }
                .onFailure { error ->
                    Log.w(TAG, "Projekt konnte nicht gespeichert werden", error)
                }
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        // A missing file is not an error; the delete result is discarded.
        runCatching { File(directory, "$id.json").delete() }
        Unit
    }

    /**
     * Alle von Projekten referenzierten Medien-URIs, einschließlich
     * Intro- und Outro-Medien.
     */
    suspend fun referencedUris(): Set<String> = withContext(Dispatchers.IO) {
        // The set merges URIs shared by several projects. Unparseable files add no URIs.
        directory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .mapNotNull { file -> runCatching { SavedProject.fromJson(file.readText()) }.getOrNull() }
            .flatMapTo(mutableSetOf()) { project ->
                (project.clipUris + project.songUri +
                    listOfNotNull(
                        project.settings.intro.videoUri, project.settings.intro.audioUri,
                        project.settings.outro.videoUri, project.settings.outro.audioUri,
                    ))
            }
    }

    /**
     * Sichert den Lesezugriff auf die URI dauerhaft.
     * Liefert false, wenn der Provider das nicht gewährt.
     */
    fun persistAccess(uri: Uri): Boolean =
        runCatching {
            // A refused grant throws, which turns into false.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }.isSuccess

    private fun canRead(uriString: String): Boolean =
        runCatching {
            // A null stream or any exception counts as unreadable; the stream is closed right
            // away.
            context.contentResolver.openInputStream(Uri.parse(uriString))?.use { true } ?: false
        }.getOrDefault(false)

    private companion object {
        const val TAG = "ProjectRepository"
    }
}
