package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.Log

import eu.welbevan.beatmotion.Protokoll
import eu.welbevan.beatmotion.data.model.MediaClip
import eu.welbevan.beatmotion.feature.common.RenderStrategy

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Stand der Clip-Analyse; [activeClips] sind die Anzeigenamen der gerade analysierten Clips. */
data class AnalysisProgress(
    /** framesDone / framesTotal; null, solange es keine Frames zu lesen gibt. */
    val fraction: Float?,
    val activeClips: List<String>,
    val completedClips: Int,
    val totalClips: Int,
    val framesDone: Int,
    val framesTotal: Int,
    val concurrency: Int,
)

/**
 * Tastet jedes Video alle [RenderStrategy.analysisStrideMs] ab (MediaMetadataRetriever), höchstens
 * [RenderStrategy.maxConcurrentAnalysis] Clips zugleich. Motion ist die mittlere
 * Helligkeitsdifferenz zum vorigen Frame, Interest mischt Motion und den Gesichts-Score
 * ([FaceDetection]; ohne Play Services ohne Gesichter). Bilder bekommen eine leere Analyse.
 */
class VideoAnalyzer(private val context: Context, private val strategy: RenderStrategy) {

    suspend fun analyze(
        clips: List<MediaClip>,
        onProgress: (AnalysisProgress) -> Unit = {},
    ): Map<String, ClipAnalysis> = coroutineScope {
        val stride = strategy.analysisStrideMs.coerceAtLeast(MIN_STRIDE_MS)
        val videos = clips.filterNot { it.isImage }
        val concurrency = strategy.maxConcurrentAnalysis.coerceIn(1, videos.size.coerceAtLeast(1))
        val progress = Progress(clips.size, videos.sumOf { frameTimes(it, stride).size }, concurrency, onProgress)
        val faces = if (videos.isEmpty()) null else FaceDetection.createOrNull(context)
        val permits = Semaphore(concurrency)
        try {
            clips.map { clip ->
                async(Dispatchers.IO) {
                    if (clip.isImage) {
                        ClipAnalysis.empty(clip.id, stride).also { progress.finished(clip, 0) }
                    } else {
                        permits.withPermit {
                            progress.started(clip)
                            analyzeClip(clip, stride, faces, progress)
                        }
                    }
                }
            }.awaitAll().associateBy { it.clipId }
        } finally {
            faces?.close()
        }
    }

    private suspend fun analyzeClip(
        clip: MediaClip,
        stride: Int,
        faces: FaceDetection?,
        progress: Progress,
    ): ClipAnalysis {
        val times = frameTimes(clip, stride)
        val lumas = ArrayList<Pair<Long, FloatArray>>(times.size)
        val faceScores = ArrayList<Float>(times.size)
        var visited = 0
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, clip.uri)
            val (width, height) = frameSize(clip)
            for (timeMs in times) {
                currentCoroutineContext().ensureActive()
                // OPTION_CLOSEST, not a sync frame: with strides below the keyframe distance sync
                // frames would repeat and show no motion.
                val frame = retriever.getScaledFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST, width, height)
                if (frame != null) {
                    lumas += timeMs to lumaGrid(frame)
                    faceScores += faces?.scoreFor(frame) ?: 0f
                    frame.recycle()
                }
                visited++
                progress.frameDone()
            }
        } catch (e: RuntimeException) {
            // Cancellation is a RuntimeException too and must reach the caller.
            if (e is CancellationException) throw e
            // An unreadable clip keeps what was read so far; without samples it counts as neutral.
            Log.w(TAG, "Analyse abgebrochen: ${Protokoll.quelle(clip.uri)}", e)
        } finally {
            runCatching { retriever.release() }
        }
        val samples = lumas.indices.map { i ->
            // Sample 0 has no predecessor and takes the change towards sample 1.
            val motion = when {
                i > 0 -> difference(lumas[i - 1].second, lumas[i].second)
                lumas.size > 1 -> difference(lumas[0].second, lumas[1].second)
                else -> 0f
            }
            MotionSample(lumas[i].first, motion, interest(motion, faceScores[i]))
        }
        progress.finished(clip, times.size - visited)
        return ClipAnalysis(clip.id, samples, stride)
    }

    /** Abtastzeitpunkte 0, stride, 2·stride … vor dem Clip-Ende. */
    private fun frameTimes(clip: MediaClip, stride: Int): List<Long> =
        (0L until clip.durationMs.coerceAtLeast(0L) step stride.toLong()).toList()

    /** Frame-Größe mit langer Seite [FRAME_LONG_SIDE]; kleinere Videos werden nicht hochskaliert. */
    private fun frameSize(clip: MediaClip): Pair<Int, Int> {
        val longSide = maxOf(clip.displayWidth, clip.displayHeight)
        if (longSide <= FRAME_LONG_SIDE) return clip.displayWidth.coerceAtLeast(2) to clip.displayHeight.coerceAtLeast(2)
        val scale = FRAME_LONG_SIDE.toFloat() / longSide
        return (clip.displayWidth * scale).roundToInt().coerceAtLeast(2) to
            (clip.displayHeight * scale).roundToInt().coerceAtLeast(2)
    }

    /** Mittlere Helligkeit (0..1) je Zelle eines [GRID]×[GRID]-Rasters. */
    private fun lumaGrid(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val sums = FloatArray(GRID * GRID)
        val counts = IntArray(GRID * GRID)
        for (y in 0 until h) {
            val row = y * GRID / h * GRID
            for (x in 0 until w) {
                val c = pixels[y * w + x]
                val cell = row + x * GRID / w
                sums[cell] += (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f
                counts[cell]++
            }
        }
        return FloatArray(sums.size) { if (counts[it] == 0) 0f else sums[it] / counts[it] }
    }

    private fun difference(a: FloatArray, b: FloatArray): Float =
        a.indices.sumOf { abs(a[it] - b[it]).toDouble() }.toFloat() / a.size

    /**
     * 0,25 Grundwert, bis 0,5 aus der Motion (voll ab [FULL_MOTION]) und bis 0,25 aus dem
     * Gesichts-Score: mittlere Bewegung ohne Gesicht liegt bei neutralen 0,5.
     */
    private fun interest(motion: Float, face: Float): Float =
        (BASE_INTEREST + MOTION_WEIGHT * (motion / FULL_MOTION).coerceIn(0f, 1f) + FACE_WEIGHT * face).coerceIn(0f, 1f)

    /** Zählt mit und meldet jeden Schritt; die Clips laufen parallel, daher synchronisiert. */
    private class Progress(
        private val totalClips: Int,
        private val framesTotal: Int,
        private val concurrency: Int,
        private val onProgress: (AnalysisProgress) -> Unit,
    ) {
        private val active = LinkedHashMap<String, String>()
        private var completedClips = 0
        private var framesDone = 0

        init {
            report()
        }

        @Synchronized fun started(clip: MediaClip) {
            active[clip.id] = clip.displayName
            report()
        }

        @Synchronized fun frameDone() {
            framesDone++
            report()
        }

        /** [skippedFrames]: Frames, die nicht mehr gelesen wurden, zählen als erledigt. */
        @Synchronized fun finished(clip: MediaClip, skippedFrames: Int) {
            active.remove(clip.id)
            completedClips++
            framesDone += skippedFrames
            report()
        }

        private fun report() = onProgress(
            AnalysisProgress(
                fraction = if (framesTotal > 0) framesDone.toFloat() / framesTotal else null,
                activeClips = active.values.toList(),
                completedClips = completedClips,
                totalClips = totalClips,
                framesDone = framesDone,
                framesTotal = framesTotal,
                concurrency = concurrency,
            ),
        )
    }

    private companion object {
        const val TAG = "VideoAnalyzer"
        const val MIN_STRIDE_MS = 100
        const val FRAME_LONG_SIDE = 320
        const val GRID = 16
        const val FULL_MOTION = 0.25f
        const val BASE_INTEREST = 0.25f
        const val MOTION_WEIGHT = 0.5f
        const val FACE_WEIGHT = 0.25f
    }
}
