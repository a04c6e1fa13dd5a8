package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.util.LruCache

import eu.welbevan.beatmotion.Protokoll

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Vorschaubilder eines Clips in gleichen Abständen für den Filmstreifen im Editor. Je Clip-ID
 * werden die Bilder der letzten Clips im Speicher gehalten.
 */
object Filmstrip {

    /** Ein Bild des Streifens; null, wo sich kein Frame lesen ließ (die Zelle bleibt leer). */
    data class Frame(val bitmap: Bitmap?)

    /**
     * [FRAME_COUNT] Frames, je aus der Mitte eines gleich langen Abschnitts des Clips. Ist der Clip
     * gar nicht lesbar, kommen leere Frames, damit das Fenster trotzdem gezeigt wird.
     */
    suspend fun frames(context: Context, clipId: String, uri: Uri, clipDurationMs: Long): List<Frame> {
        cache.get(clipId)?.let { return it }
        val frames = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                List(FRAME_COUNT) { i ->
                    ensureActive()
                    val timeUs = clipDurationMs * 1000 * (2 * i + 1) / (2 * FRAME_COUNT)
                    Frame(
                        retriever.getScaledFrameAtTime(
                            timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, FRAME_BOX_PX, FRAME_BOX_PX,
                        ),
                    )
                }
            } catch (e: RuntimeException) {
                // Cancellation is a RuntimeException too and must reach the caller.
                if (e is CancellationException) throw e
                Log.w(TAG, "Filmstreifen nicht lesbar: ${Protokoll.quelle(uri)}", e)
                List(FRAME_COUNT) { Frame(null) }
            } finally {
                runCatching { retriever.release() }
            }
        }
        // Only strips with at least one picture are kept, so a clip that failed once is tried again.
        if (frames.any { it.bitmap != null }) cache.put(clipId, frames)
        return frames
    }

    private const val TAG = "Filmstrip"
    private const val FRAME_COUNT = 8

    /** The retriever scales each frame to fit a box of this size, keeping its aspect ratio. */
    private const val FRAME_BOX_PX = 160

    private val cache = LruCache<String, List<Frame>>(6)
}
