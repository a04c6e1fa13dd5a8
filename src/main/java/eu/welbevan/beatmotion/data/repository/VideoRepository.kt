/*
 * Turns content URIs into MediaClip values for videos and images and into SongInfo values for
 * audio. Each public loader runs on Dispatchers.IO and returns null rather than throwing when the
 * source cannot be read. For a video, loadClip reads duration, size and rotation from a
 * MediaMetadataRetriever and fills gaps from the first video track that videoTrack finds through
 * MediaExtractor. It then asks CodecDetector for a rejection reason and grabs a scaled frame
 * through thumbnail. Images are measured with a bounds-only decode, rotated from EXIF and
 * previewed with a subsampled decode. Every retriever and extractor is created per call and
 * released in finally, so calls share no state.
 */
package eu.welbevan.beatmotion.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import eu.welbevan.beatmotion.Protokoll
import eu.welbevan.beatmotion.data.model.ClipKind
import eu.welbevan.beatmotion.data.model.MediaClip
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.feature.device.CodecDetector
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liest Clips, Bilder und Songs per URI ein und baut daraus [MediaClip]s
 * bzw. [SongInfo]s auf. Meta-Daten kommen vom [MediaMetadataRetriever], die
 * Videospur wird per [MediaExtractor] geprüft.
 */
class VideoRepository(private val context: Context) {

    /**
     * Lädt die Video-Metadaten ([VideoTrack]) — mit Spurformat und
     * Decoder-Vorprüfung. `null` = als Video nicht lesbar. Bilder lädt
     * [loadImage].
     */
    suspend fun loadClip(uri: Uri): MediaClip? = withContext(Dispatchers.IO) {
        // The same retriever is used for the metadata reads and later by thumbnail, so it must
        // stay open until the MediaClip is built; finally releases it afterwards.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // A missing or non-numeric duration ends the load with null before any track parsing
            // happens.
            val durationMs = retriever.longMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?: return@withContext null
            // Opens a second, independent reader of the same URI; its values serve only as
            // fallbacks when the retriever reports nothing or a non-positive size.
            val track = videoTrack(uri)
            // Maße und Drehung vom Retriever, sonst aus der Videospur.
            val width = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.takeIf { it > 0 } ?: track?.width ?: 0
            val height = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.takeIf { it > 0 } ?: track?.height ?: 0
            val rotation = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?: track?.rotationDegrees ?: 0
            // Zero width or height from both sources marks the clip as unusable as a video, so
            // null is returned and the clip is not created with a reason.
            if (durationMs <= 0 || width <= 0 || height <= 0) {
                Log.w(TAG, "Keine Maße: ${Protokoll.quelle(uri)} (Dauer $durationMs, ${width}x$height, Spur ${track?.mimeType})")
                return@withContext null
            }
            // Decoder vorab prüfen (Auflösung + nominale Bildrate).
            val reason = CodecDetector.reasonAgainstDecoding(
                track?.mimeType, width, height, track?.frameRate ?: 0f
            )
            Log.i(TAG, "Clip ${Protokoll.quelle(displayName(uri))}: ${track?.mimeType} ${width}x$height @${track?.frameRate} fps, Drehung $rotation, ${ if (reason == null) "verwendbar" else "abgelehnt — $reason"}")

            // A clip the decoder check rejects is still returned, flagged with decodable = false
            // and its reason, so callers can decide how to show it.
            MediaClip(
                id = uri.toString(),
                uri = uri,
                displayName = displayName(uri) ?: "Clip",
                durationMs = durationMs,
                width = width,
                height = height,
                rotationDegrees = rotation,
                thumbnail = thumbnail(retriever, width, height, rotation),
                mimeType = track?.mimeType,
                frameRate = track?.frameRate ?: 0f,
                decodable = reason == null,
                rejectionReason = reason,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Clip nicht lesbar: ${Protokoll.quelle(uri)}", t)
            null
        } finally {
            // Wrapped in runCatching so that a failing release cannot replace the result or the
            // logged exception.
            runCatching { retriever.release() }
        }
    }

    /**
     * Baut einen Bild-Slot: Pixelmaße per Bounds-Decode, Drehung aus der
     * EXIF-Orientation, kleines Vorschaubild per sample-size dekodiert.
     * Die [MediaClip.durationMs] ist für Bilder ein fester Pseudowert.
     */
    suspend fun loadImage(uri: Uri): MediaClip? = withContext(Dispatchers.IO) {
        try {
            // With inJustDecodeBounds only outWidth, outHeight and outMimeType are filled and no
            // pixels are allocated; the stream is then used up, which is why the EXIF and
            // thumbnail reads each open a new one.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val stream = context.contentResolver.openInputStream(uri) ?: return@withContext null
            stream.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                Log.w(TAG, "Keine Bildmaße ermittelbar: $uri")
                return@withContext null
            }
            // A null stream leaves exifRotation null, and the when below then maps it to 0 like
            // any mirrored or transposed orientation.
            val exifRotation = context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
            }
            val rotation = when (exifRotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            // Width and height stay in stored, unrotated order; rotationDegrees carries the turn
            // separately, as in loadClip.
            MediaClip(
                id = uri.toString(),
                uri = uri,
                displayName = displayName(uri) ?: "Bild",
                durationMs = MediaClip.IMAGE_VIRTUAL_DURATION_MS,
                width = opts.outWidth,
                height = opts.outHeight,
                rotationDegrees = rotation,
                thumbnail = imageThumbnail(uri, opts),
                kind = ClipKind.BILD,
                mimeType = context.contentResolver.getType(uri)
                    ?: opts.outMimeType ?: "image/jpeg",
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Bild nicht lesbar: $uri", t)
            null
        }
    }

    /** Metadaten der ersten Videospur per [MediaExtractor]. */
    private fun videoTrack(uri: Uri): VideoTrack? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(context, uri, null)
            // Reads the track formats in order and keeps the first whose MIME type starts with
            // "video/"; returning null here still runs the finally release.
            val format = (0 until extractor.trackCount)
                .map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?: return null
            VideoTrack(
                mimeType = format.getString(MediaFormat.KEY_MIME),
                frameRate = runCatching { format.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat() }
                    .recoverCatching { format.getFloat(MediaFormat.KEY_FRAME_RATE) }
                    .getOrDefault(0f),
                width = format.intOrZero(MediaFormat.KEY_WIDTH),
                height = format.intOrZero(MediaFormat.KEY_HEIGHT),
                rotationDegrees = format.intOrZero("rotation-degrees"),
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Videospur nicht lesbar: $uri", t)
            null
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * Missing keys or values of another type give 0, which loadClip treats as "no value".
     */
    private fun MediaFormat.intOrZero(key: String): Int =
        runCatching { getInteger(key) }.getOrDefault(0)

    /** Bild-Vorschaubild: per sample-size (lange Seite ≤ [THUMBNAIL_LONG_SIDE]). */
    private fun imageThumbnail(uri: Uri, bounds: BitmapFactory.Options): Bitmap? = try {
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Integer division yields the subsampling factor, e.g. 4000x3000 gives 4000 / 320 = 12;
        // BitmapFactory rounds this down to a power of two, so 8 is used and the preview is
        // 500x375. Images shorter than 320 px get 1.
        val sample = maxOf(1, longSide / THUMBNAIL_LONG_SIDE)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        }
    } catch (_: Throwable) {
        null
    }

    /** Liest Titel/Interpret/Dauer eines Audio-Tracks. */
    suspend fun loadSong(uri: Uri): SongInfo? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val durationMs = retriever.longMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?: return@withContext null
            if (durationMs <= 0) return@withContext null
            val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            // Artist alone is ignored: both values give "artist – title", only a title gives the
            // title, otherwise the file name or "Song".
            val label = when {
                !title.isNullOrBlank() && !artist.isNullOrBlank() -> "$artist – $title"
                !title.isNullOrBlank() -> title
                else -> displayName(uri) ?: "Song"
            }
            SongInfo(uri, label, durationMs)
        } catch (t: Throwable) {
            Log.w(TAG, "Song nicht lesbar: $uri", t)
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun thumbnail(
        retriever: MediaMetadataRetriever,
        width: Int,
        height: Int,
        rotation: Int,
    ): android.graphics.Bitmap? = try {
        // Zielmaße in gedrehter Ausrichtung; lange Seite = THUMBNAIL_LONG_SIDE.
        val swapped = rotation % 180 == 90
        val rotatedWidth = if (swapped) height else width
        val rotatedHeight = if (swapped) width else height
        // The scale makes the longer side exactly 320, e.g. 1920x1080 turned 90° gives 1080x1920,
        // scale 320/1920, target 180x320. The coercion keeps each side at least 2 px for very thin
        // frames.
        val scale = THUMBNAIL_LONG_SIDE.toFloat() / maxOf(rotatedWidth, rotatedHeight)
        val targetWidth = (rotatedWidth * scale).roundToInt().coerceAtLeast(2)
        val targetHeight = (rotatedHeight * scale).roundToInt().coerceAtLeast(2)
        // The frame is taken at the sync frame closest to one second, not decoded to an exact
        // position.
        retriever.getScaledFrameAtTime(
            THUMBNAIL_POSITION_US,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            targetWidth,
            targetHeight,
        )
    } catch (t: Throwable) {
        // Vorschau ist optional.
        null
    }

    /**
     * Reads the provider's DISPLAY_NAME column; a failing query or an empty cursor falls back to
     * the URI's last path segment, and if that is absent too the result is null.
     */
    internal fun displayName(uri: Uri): String? {
        val resolved = runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
        return resolved ?: uri.lastPathSegment
    }

    /**
     * Metadata arrives as strings, so a missing key and an unparsable value both come back as
     * null.
     */
    private fun MediaMetadataRetriever.longMetadata(key: Int): Long? =
        extractMetadata(key)?.toLongOrNull()

    private fun MediaMetadataRetriever.intMetadata(key: Int): Int? =
        extractMetadata(key)?.toIntOrNull()

    /** Daten der ersten Videospur. */
    private data class VideoTrack(
        val mimeType: String?,
        val frameRate: Float,
        val width: Int,
        val height: Int,
        val rotationDegrees: Int,
    )

    private companion object {
        const val TAG = "VideoRepository"
        /** Lange Seite der Vorschaubilder in Pixeln. */
        const val THUMBNAIL_LONG_SIDE = 320
        // Position of the preview frame in microseconds, i.e. one second into the clip.
        const val THUMBNAIL_POSITION_US = 1_000_000L
    }
}
