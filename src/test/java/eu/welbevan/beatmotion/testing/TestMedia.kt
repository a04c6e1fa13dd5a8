package eu.welbevan.beatmotion.testing

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Media handed to the app through Robolectric's shadows, as a device's extractor and decoder would. */
object TestMedia {
    const val SONG_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
    const val SAMPLE_RATE = 44_100

    /** A click track: 16-bit mono PCM, a short decaying 1 kHz click on every beat from [firstBeatMs]. */
    fun clickTrack(bpm: Double, firstBeatMs: Long, durationMs: Long): ByteArray {
        val frames = (durationMs * SAMPLE_RATE / 1000).toInt()
        val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.nativeOrder())
        val beatFrames = SAMPLE_RATE * 60.0 / bpm
        val first = firstBeatMs * SAMPLE_RATE / 1000.0
        for (i in 0 until frames) {
            val sinceBeat = if (i < first) -1.0 else (i - first) % beatFrames
            val v = if (sinceBeat in 0.0..(SAMPLE_RATE * 0.03)) {
                sin(2 * PI * 1000 * sinceBeat / SAMPLE_RATE) * exp(-sinceBeat / (SAMPLE_RATE * 0.006)) * 0.8
            } else 0.0
            pcm.putShort((v * 32767).toInt().toShort())
        }
        return pcm.array()
    }

    /**
     * Serves [pcm] as the audio track of [uri]; the decoder for [SONG_MIME] passes its input
     * through as PCM.
     */
    fun installSong(context: Context, uri: Uri, pcm: ByteArray, title: String = "Testbeat", gate: CountDownLatch? = null) {
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, (pcm.size / 2 * 1000L / SAMPLE_RATE).toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
        val format = MediaFormat.createAudioFormat(SONG_MIME, SAMPLE_RATE, 1).apply {
            setLong(MediaFormat.KEY_DURATION, pcm.size / 2 * 1_000_000L / SAMPLE_RATE)
        }
        ShadowMediaExtractor.addTrack(source, format, pcm)
        ShadowMediaCodec.addDecoder(
            SONG_MIME,
            // With a [gate], decoding waits until the test opens it.
            ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> gate?.await(); output.put(input) },
        )
    }

    /** A video as the retriever reads it: duration, size and a one-colour thumbnail at 1 s. */
    fun installVideo(context: Context, uri: Uri, durationMs: Long, color: Int, width: Int = 1920, height: Int = 1080) {
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
        val thumb = Bitmap.createBitmap(320, 320 * height / width, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_000_000L, thumb.width, thumb.height, thumb)
    }

    /** A photo (JPEG, one colour) behind [uri], as a content provider serves it. */
    fun installImage(context: Context, uri: Uri, color: Int, width: Int = 1080, height: Int = 1920) {
        val jpeg = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        if (uri.scheme == "file") java.io.File(uri.path!!).writeBytes(jpeg)
        org.robolectric.Shadows.shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
    }
}
