package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.feature.common.ExportPreset
import eu.welbevan.beatmotion.feature.common.ExportPresets
import eu.welbevan.beatmotion.feature.common.Resolution
import eu.welbevan.beatmotion.feature.common.VideoFormat
import eu.welbevan.beatmotion.feature.device.CapabilityCache
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Exportiert den Schnitt mit Media3s [Transformer] in den App-eigenen Speicher
 * (`filesDir/exports`, als `file://`-Uri), merkt sich das letzte Ergebnis und
 * kopiert es auf Wunsch an ein vom Nutzer gewähltes Ziel.
 */
@OptIn(UnstableApi::class)
class ExportManager(private val context: Context, private val cache: CapabilityCache) {

    private val exportDir: File
        get() = File(context.filesDir, DIR_NAME).apply { mkdirs() }

    /**
     * Baut die Composition in der Größe von [preset] und exportiert sie. Scheitert der Encoder,
     * wird mit der nächsten Rückfall-Voreinstellung erneut exportiert (erst H.264 statt HEVC,
     * dann je eine Auflösungsstufe tiefer), jeweils über [onFallback] gemeldet. [onProgress]
     * bekommt 0..1, von einem eigenen Thread aus.
     */
    suspend fun export(
        plan: CutPlan,
        clipRefs: Map<String, MediaRef>,
        song: SongInfo?,
        preset: ExportPreset,
        style: StyleSettings,
        bookends: Bookends,
        clipAudio: Boolean,
        onProgress: (Float) -> Unit,
        onFallback: (ExportPreset) -> Unit,
    ): ExportOutcome {
        var current = preset
        while (true) {
            val (width, height) = current.resolution.dimensions(current.aspect)
            val output = CompositionFactory.Output(width, height, current.aspect, current.fillMode)
            // Image overlays are read from their files while building, so this runs on IO.
            val composition = withContext(Dispatchers.IO) {
                CompositionFactory.build(context, plan, clipRefs, song, style, output, bookends, clipAudio)
            }
            val file = File(exportDir, "$FILE_PREFIX${SimpleDateFormat(FILE_STAMP, Locale.ROOT).format(Date())}.mp4")
            val result = try {
                transform(composition, current, file, onProgress)
            } catch (e: Throwable) {
                file.delete()
                val next = if (e is ExportException && e.errorCode in ENCODER_ERRORS) fallbackFor(current) else null
                if (next == null) throw e
                Log.w(TAG, "Encoder scheitert an ${current.resolution.label} ${current.format.label}", e)
                current = next
                onFallback(next)
                continue
            }
            return ExportOutcome(
                uri = Uri.fromFile(file),
                displayName = file.name,
                fileSizeBytes = file.length(),
                durationMs = result.approximateDurationMs,
                videoMimeType = result.videoMimeType,
                width = result.width,
                height = result.height,
            )
        }
    }

    /** HEVC → H.264 in gleicher Auflösung, danach eine Stufe tiefer; null, wenn nichts bleibt. */
    private fun fallbackFor(preset: ExportPreset): ExportPreset? = when {
        preset.format != VideoFormat.H264 -> preset.copy(format = VideoFormat.H264)
        else -> Resolution.entries.getOrNull(preset.resolution.ordinal - 1)
            ?.let { ExportPresets.withResolution(preset, it) }
    }

    /**
     * Runs one export on its own looper thread: the [Transformer] is called and calls back only
     * there. Cancelling the coroutine cancels the Transformer.
     */
    private suspend fun transform(
        composition: Composition,
        preset: ExportPreset,
        file: File,
        onProgress: (Float) -> Unit,
    ): ExportResult {
        val thread = HandlerThread(THREAD_NAME).apply { start() }
        val handler = Handler(thread.looper)
        try {
            return suspendCancellableCoroutine { cont ->
                val holder = ProgressHolder()
                val encoders = DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(preset.videoBitrateBps).build())
                    .setRequestedAudioEncoderSettings(
                        AudioEncoderSettings.Builder().setBitrate(ExportPreset.AUDIO_BITRATE_BPS).build())
                    .build()
                val transformer = Transformer.Builder(context)
                    .setLooper(thread.looper)
                    .setVideoMimeType(preset.format.mimeType)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoders)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            handler.removeCallbacksAndMessages(null)
                            cont.resume(exportResult)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            handler.removeCallbacksAndMessages(null)
                            cont.resumeWithException(exportException)
                        }
                    })
                    .build()
                val poll = object : Runnable {
                    override fun run() {
                        if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            onProgress(holder.progress / 100f)
                        }
                        handler.postDelayed(this, PROGRESS_INTERVAL_MS)
                    }
                }
                handler.post {
                    try {
                        transformer.start(composition, file.absolutePath)
                        handler.postDelayed(poll, PROGRESS_INTERVAL_MS)
                    } catch (e: RuntimeException) {
                        cont.resumeWithException(e)
                    }
                }
                cont.invokeOnCancellation {
                    handler.post {
                        handler.removeCallbacks(poll)
                        transformer.cancel()
                    }
                }
            }
        } finally {
            // Messages already due, such as the cancel above, still run before the thread ends.
            thread.quitSafely()
        }
    }

    /** Das zuletzt gemerkte Ergebnis, wenn sein Fingerabdruck passt und die Datei noch da ist. */
    suspend fun cachedOutcome(fingerprint: String): ExportOutcome? {
        val cached = cache.readLastExport()?.let(CachedExport::fromJson) ?: return null
        if (cached.fingerprint != fingerprint) return null
        val path = cached.outcome.uri.path ?: return null
        return cached.outcome.takeIf { File(path).isFile }
    }

    suspend fun rememberOutcome(fingerprint: String, outcome: ExportOutcome) {
        cache.writeLastExport(CachedExport(fingerprint, outcome).toJson())
    }

    /** Kopiert das exportierte Video nach [target] (vom Nutzer gewähltes Dokument). */
    suspend fun copyTo(source: Uri, target: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            resolver.openInputStream(source)?.use { input ->
                resolver.openOutputStream(target)?.use { output ->
                    input.copyTo(output)
                    true
                }
            } ?: false
        } catch (e: IOException) {
            Log.w(TAG, "Kopie nach $target gescheitert", e)
            false
        } catch (e: SecurityException) {
            Log.w(TAG, "Kopie nach $target gescheitert", e)
            false
        }
    }

    companion object {
        private const val TAG = "ExportManager"
        private const val DIR_NAME = "exports"
        private const val FILE_PREFIX = "BeatMotion_"
        private const val FILE_STAMP = "yyyyMMdd_HHmmss"
        private const val THREAD_NAME = "Export"
        private const val PROGRESS_INTERVAL_MS = 200L

        /** Fehler, bei denen ein anderes Format oder eine kleinere Auflösung helfen kann. */
        private val ENCODER_ERRORS = setOf(
            ExportException.ERROR_CODE_ENCODER_INIT_FAILED,
            ExportException.ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED,
            ExportException.ERROR_CODE_ENCODING_FAILED,
        )
    }
}
