package eu.welbevan.beatmotion.data.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import eu.welbevan.beatmotion.Protokoll
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Holt ferne Quellen fuer den Export in den App-eigenen Speicher.
 */
class MediaImportRepository(private val context: Context) {

    /**
     * Recreates the directory on every access. The result of mkdirs is ignored.
     */
    private val importDir: File
        get() = File(context.filesDir, DIR_NAME).apply { mkdirs() }

    fun isRemote(uri: Uri): Boolean =
        RemoteSources.isRemote(uri.scheme, uri.authority)

    /** Liegt die Quelle bereits in unserer Import-Ablage? */
    fun isImported(uri: Uri): Boolean =
        uri.scheme == "file" && uri.path?.contains("/$DIR_NAME/") == true

    /**
     * Holt den Inhalt in den App-Speicher.
     *
     * Geschrieben wird in eine `.part`-Datei, die erst nach vollstaendiger
     * Uebertragung zur Zieldatei umbenannt wird, damit nie eine halb
     * geschriebene Datei als fertig gilt.
     */
    suspend fun importIfRemote(
        uri: Uri,
        onProgress: (copiedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): ImportResult = withContext(Dispatchers.IO) {
        if (!isRemote(uri)) return@withContext ImportResult.Ready(uri)

        val name = displayName(uri)
        val target = File(importDir, fileNameFor(uri))
        val totalBytes = sizeOf(uri)

        // Bereits importiert: wiederverwenden, wenn die Groesse passt oder
        // keine Groesse gemeldet wird.
        if (target.isFile && (totalBytes <= 0 || target.length() == totalBytes)) {
            // Reuse relies on fileNameFor giving the same name for the same Uri. When no size is
            // reported, any existing file counts as complete, because only a finished .part is
            // ever renamed to this name.
            return@withContext ImportResult.Ready(Uri.fromFile(target))
        }

        // totalBytes is 0 when the size is unknown, so for such sources the 4 GB limit is enforced
        // only while copying.
        if (totalBytes > MAX_IMPORT_BYTES) {
            return@withContext ImportResult.Failed(name, "Datei ist größer als 4 GB.")
        }
        // Es muss mindestens die doppelte Dateigroesse frei sein.
        if (totalBytes > 0L && context.filesDir.getUsableSpace() < totalBytes * 2L) {
            // A reported 1 GiB needs at least 2 GiB of usable space. Unknown sizes skip this check
            // and rely on MIN_FREE_BYTES during the copy.
            return@withContext ImportResult.Failed(
                name,
                "Zu wenig freier Speicher (${totalBytes / (1024 * 1024)} MB nötig).",
            )
        }

        // Erst in eine .part-Datei schreiben, danach umbenennen.
        val partial = File(target.parentFile, target.name + PARTIAL_SUFFIX)
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: return@withContext ImportResult.Failed(name, "Datei nicht lesbar.")
            input.use { source ->
                FileOutputStream(partial).use { out ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    var copied = 0L
                    while (true) {
                        // Ohne das haelt der Uebertrag bis zum Ende durch,
                        // wenn der Nutzer vorher abbricht.
                        coroutineContext.ensureActive()
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Ein Anbieter, der mehr liefert als er meldet, kaeme
                        // sonst ungeprueft auf die Platte.
                        if (totalBytes > 0 && copied > totalBytes) {
                            throw IOException(
                                "Anbieter liefert mehr als die gemeldeten " +
                                    "${totalBytes / (1024 * 1024)} MB.",
                            )
                        }
                        if (copied > MAX_IMPORT_BYTES) {
                            throw IOException("Datei ist größer als 4 GB.")
                        }
                        // Nach jeweils SPACE_CHECK_BYTES den freien Speicher
                        // nachmessen.
                        if (copied % SPACE_CHECK_BYTES < read &&
                            context.filesDir.getUsableSpace() < MIN_FREE_BYTES
                        ) {
                            // Reached only when this read crossed a multiple of SPACE_CHECK_BYTES,
                            // since copied % SPACE_CHECK_BYTES < read holds just then. With a 64
                            // MiB step (67,108,864) and copied going from 67,000,000 to
                            // 67,262,144, the remainder 153,280 is below 262,144, so space is
                            // measured. The very first read never measures.
                            throw IOException("Zu wenig freier Speicher.")
                        }
                        out.write(buffer, 0, read)
                        // totalBytes ist 0, wenn die Groesse unbekannt ist.
                        onProgress(copied, totalBytes)
                    }
                    // Flushes the data to disk before the rename, so the name never points at data
                    // that is still unwritten.
                    out.fd.sync()
                }
            }
            if (!partial.renameTo(target)) {
                partial.delete()
                return@withContext ImportResult.Failed(name, "Kopie konnte nicht abgelegt werden.")
            }
            ImportResult.Ready(Uri.fromFile(target))
        } catch (e: Throwable) {
            // Runs on every failure, cancellation included, so no .part file is left behind. It
            // runs before the rethrow.
            partial.delete()
            // Abbruch weiterreichen statt als Fehler melden.
            if (e is CancellationException) throw e
            Log.w(TAG, "Import von ${Protokoll.quelle(name)} fehlgeschlagen", e)
            ImportResult.Failed(name, e.message ?: "Übertragung abgebrochen.")
        }
    }

    /**
     * Kann Media3 diese Datei wirklich als Bild decodieren?
     *
     * Geprueft werden die Abmessungen per BitmapFactory und danach der
     * erkannte MIME-Typ gegen die Allowlist, nicht die Dateiendung.
     */
    suspend fun canMedia3LoadImage(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Nur die Abmessungen lesen, nicht das ganze Bild decodieren.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val decoded = runCatching {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, bounds)
            }
            // A null stream, an exception or an unreadable header leaves the bounds unset, and the
            // result is false.
            bounds.outWidth > 0 && bounds.outHeight > 0
        }.getOrDefault(false)
        if (!decoded) {
            Log.w(TAG, "Bild nicht lesbar: ${Protokoll.quelle(uri)}")
            return@withContext false
        }
        // The type detected by the decoder wins. The resolver's type is used only when the decoder
        // reports none.
        val mime = bounds.outMimeType ?: context.contentResolver.getType(uri)
        val supported = isSupportedImage(mime)
        if (!supported) {
            Log.i(
                TAG,
                "Bild ${Protokoll.quelle(uri)} hat Typ $mime — für den Export nicht ladbar",
            )
        }
        supported
    }

    /** Löscht alle Importe, deren Uri nicht in [keep] steht; liefert die freigegebenen Bytes. */
    fun cleanup(keep: Set<String>): Long {
        var freed = 0L
        // keep is compared with file-Uri strings built by Uri.fromFile. A listing that cannot be
        // read frees nothing.
        importDir.listFiles()?.forEach { file ->
            if (Uri.fromFile(file).toString() !in keep) {
                val size = file.length()
                // Bytes are counted only for files that were actually deleted.
                if (file.delete()) freed += size
            }
        }
        return freed
    }

    /**
     * Also counts .part files that are still present.
     */
    fun usedBytes(): Long = importDir.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * 0 means unknown. It comes from a missing column, an empty cursor, a null value or any
     * exception.
     */
    private fun sizeOf(uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) cursor.getLong(column)
                else 0L
            } ?: 0L
    }.getOrDefault(0L)

    private fun displayName(uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // A null name falls through to the last path segment, then to "Datei".
                    if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                }
        }.getOrNull() ?: uri.lastPathSegment ?: "Datei"

    /**
     * Stabiler, dateisystemsicherer Name fuer dieselbe Quelle.
     *
     * Gekuerzter SHA-1 der Uri, dazu die bereinigte Endung des Anzeigenamens.
     */
    private fun fileNameFor(uri: Uri): String {
        // Hashes the whole Uri string. 24 hex characters keep 96 bits of the digest.
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(uri.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(HASH_LENGTH)
        // Nur die Endung des Anzeigenamens uebernehmen, beschraenkt auf
        // ASCII-Buchstaben und -Ziffern.
        val extension = displayName(uri)
            .substringAfterLast('.', "")
            .filter { it.isLetterOrDigit() && it.code < 128 }
            .take(EXT_LENGTH)
        // For example, "clip.MP4" gives the digest plus ".MP4", while "clip" or "clip." gives the
        // bare digest. "a.tar.gz" keeps only "gz".
        return if (extension.isEmpty()) digest else "$digest.$extension"
    }

    companion object {
        const val TAG = "MediaImport"
        const val DIR_NAME = "imports"
        const val PARTIAL_SUFFIX = ".part"

        /** Puffergroesse beim Kopieren. */
        const val BUFFER_BYTES = 256 * 1024

        /** Groesste Datei, die importiert wird (4 GB). */
        const val MAX_IMPORT_BYTES = 4L * 1024 * 1024 * 1024

        /** Mindestens frei zu haltender Speicher waehrend der Uebertragung. */
        const val MIN_FREE_BYTES = 512L * 1024 * 1024

        /** Nicht erst am Ende nachmessen, wenn der Speicher schon voll ist. */
        const val SPACE_CHECK_BYTES = 64L * 1024 * 1024

        /** Laenge des Hash-Anteils und der Endung im Dateinamen. */
        const val HASH_LENGTH = 24
        /**
         * Caps the extension at five characters, for example "jpeg5x" becomes "jpeg5".
         */
        const val EXT_LENGTH = 5

        /** Bildtypen, die als fuer den Export ladbar gelten. */
        val SUPPORTED_IMAGE_MIME_TYPES = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/bmp",
            "image/heic",
            "image/heif",
            "image/avif",
        )

        /**
         * Klassifiziert einen gemeldeten Bildtyp nach der gueltigen Allowlist.
         *
         * @param mimeType gemeldeter MIME-Typ der Quelle; `null` = nicht gemeldet.
         * @return `true`, wenn der Typ in der Allowlist steht.
         */
        fun isSupportedImage(mimeType: String?): Boolean = mimeType?.lowercase() in SUPPORTED_IMAGE_MIME_TYPES
    }
}
