package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * Gesichtserkennung mit ML Kit: liefert je Bild einen Score nach dem größten
 * gefundenen Gesicht. Ohne Google Play Services gibt es keine Instanz.
 */
internal class FaceDetection private constructor(
    private val detector: FaceDetector,
) : Closeable {
    /**
     * Salienz-Score: 0..1 nach der Fläche des größten Gesichts.
     *
     * Schlägt die Erkennung an sich fehl (Zeitüberschreitung, Dienst bricht
     * mittendrin weg), werden ab dann keine Gesichter mehr gesucht und der
     * Aufrufer bekommt 0.
     */
    fun scoreFor(bitmap: Bitmap): Float {
        if (broken) return 0f
        return try {
            val image = InputImage.fromBitmap(bitmap, 0)
            // Tasks.await blocks for up to TIMEOUT_SECONDS and throws when called on the main
            // thread; any throw ends in the catch below.
            val faces = Tasks.await(detector.process(image), TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (faces.isEmpty()) 0f
            else {
                // coerceAtLeast keeps a zero-sized bitmap from dividing by zero.
                val total = (bitmap.width * bitmap.height).toFloat().coerceAtLeast(1f)
                // Example: a 200×200 box in a 1000×1000 bitmap covers 4%, which divided by 0.2
                // scores 0.2.
                val largest = faces.maxOf { it.boundingBox.width() * it.boundingBox.height() }
                // Ein Gesicht ab 20% der Bildfläche gilt als Vollgas.
                (largest / total / FULL_FRAME_FRACTION).coerceIn(0f, 1f)
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "Gesichtserkennung nicht verfügbar, läuft ohne weiter", throwable)
            // A single failure turns detection off for the rest of this instance's life, with no
            // retry.
            broken = true
            0f
        }
    }

    override fun close() {
        // Errors while closing are swallowed, so close never throws.
        runCatching { detector.close() }
    }

    private var broken = false

    companion object {
        private const val TAG = "FaceDetection"

        /** Erst ab so viel Fläche: dann voller Salienz-Score. */
        private const val FULL_FRAME_FRACTION = 0.2f
        private const val TIMEOUT_SECONDS = 5L

        fun createOrNull(context: Context): FaceDetection? {
            val available = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            // Without Play Services the caller gets null and must work without face scores.
            if (!available) {
                Log.i(TAG, "Ohne Play Services — Analyse läuft ohne Gesichtserkennung")
                return null
            }
            // A failure while building the options or the client also yields null, after a
            // warning.
            return runCatching {
                val options = FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    // Kleine Gesichter im Weitwinkel soll er noch finden.
                    .setMinFaceSize(0.1f)
                    .build()
                FaceDetection(com.google.mlkit.vision.face.FaceDetection.getClient(options))
            }.onFailure { throwable ->
                Log.w(TAG, "Gesichtserkennung ließ sich nicht anlegen", throwable)
            }.getOrNull()
        }
    }
}
