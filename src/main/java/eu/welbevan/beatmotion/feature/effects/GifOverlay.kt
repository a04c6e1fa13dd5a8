/*
 * Supplies the overlay bitmap for each video frame from a decoded animated GIF. `createOrNull`
 * decodes the bytes and sizes the overlay to the target height. `getBitmap` then draws the GIF
 * frame for the segment's video time into one reused bitmap, and `release` recycles that bitmap.
 */
package eu.welbevan.beatmotion.feature.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.util.Log
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

/**
 * GIF als Bildüberlagerung ([BitmapOverlay]). Das jeweilige Einzelbild wird
 * nach Modulo der GIF-Dauer aus dem Movie gezogen und aufs ARGB-Bitmap gezeichnet.
 */
class GifOverlay(
    private val movie: Movie,
    private val width: Int,
    private val height: Int,
    private val baseSettings: StaticOverlaySettings,
    private val segmentStartUs: Long,
) : BitmapOverlay() {

    private val clock = RelativeClock()
    /**
     * A single bitmap and canvas serve every frame, so each returned bitmap is overwritten by the
     * next call.
     */
    private val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    /** Skalierung des GIF-Eigenmaßes auf die vorgesehene Zielbreite/-höhe. */
    private val scale = minOf(
        width.toFloat() / movie.width().coerceAtLeast(1),
        height.toFloat() / movie.height().coerceAtLeast(1),
    )

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // The video time is `segmentStartUs` plus the clock's relative time, divided by 1000 to
        // get milliseconds. The modulo loops the GIF: with a duration of 1000 ms, a time of 2500
        // ms shows 500 ms.
        val videoMs = (segmentStartUs + clock.relativeUs(presentationTimeUs)) / 1_000L
        // A duration of 0 or less falls back to 1, which keeps the modulo from dividing by zero.
        val duration = movie.duration().takeIf { it > 0 } ?: 1
        movie.setTime((videoMs % duration).toInt())
        // The bitmap is cleared to transparent first, so transparent GIF areas do not keep pixels
        // from the previous frame.
        bitmap.eraseColor(Color.TRANSPARENT)
        canvas.save()
        // The scale is kept within save/restore so it does not build up across calls.
        canvas.scale(scale, scale)
        movie.draw(canvas, 0f, 0f)
        canvas.restore()
        return bitmap
    }

    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings = baseSettings

    override fun release() {
        super.release()
        runCatching { bitmap.recycle() }
    }

    companion object {
        private const val TAG = "GifOverlay"

        /** `null`, wenn die Datei kein lesbares GIF ist. */
        fun createOrNull(
            bytes: ByteArray,
            targetHeightPx: Int,
            baseSettings: StaticOverlaySettings,
            segmentStartUs: Long,
        ): GifOverlay? = runCatching {
            val movie = Movie.decodeByteArray(bytes, 0, bytes.size)
            // Here `return null` leaves `createOrNull` directly, while any exception is logged and
            // also gives null. For a 100×50 GIF at target height 200, the ratio is 4 and the width
            // is 400.
            if (movie == null || movie.width() <= 0 || movie.duration() <= 0) return null
            val ratio = targetHeightPx.toFloat() / movie.height().toFloat()
            GifOverlay(
                movie,
                width = (movie.width() * ratio).toInt().coerceAtLeast(2),
                height = targetHeightPx.coerceAtLeast(2),
                baseSettings = baseSettings,
                segmentStartUs = segmentStartUs,
            )
        }.getOrElse {
            Log.w(TAG, "GIF konnte nicht gelesen werden", it)
            null
        }
    }
}
