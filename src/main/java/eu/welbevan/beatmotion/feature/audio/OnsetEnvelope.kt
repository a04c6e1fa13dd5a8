package eu.welbevan.beatmotion.feature.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Baut die Onset-/Energie-Hüllkurve aus Mono-PCM. Zwei Familien:
 *
 *  - [spectralFlux]: halbwellen-gleichgerichteter Spektralfluss – neue Energie in der
 *    Frequenzverteilung erzeugt einen Puls.
 *  - [energy]: positive Änderung der logarithmierten RMS-Energie von Frame zu Frame.
 *
 * Der Spektralfluss hält nur das Betragsspektrum des vorigen Frames, nicht das ganze Spektrogramm.
 */
object OnsetEnvelope {

    /** Spektralfluss-Onset-Stärke pro Hop. */
    fun spectralFlux(samples: FloatArray, sampleRate: Int, frameSize: Int, hop: Int): Envelope {
        val frames = frameCount(samples.size, frameSize, hop)
        // frameSize must be a power of two, since Fft.forward rejects other lengths.
        val flux = FloatArray(max(frames, 0))
        val window = hann(frameSize)
        val half = frameSize / 2
        val re = FloatArray(frameSize)
        val im = FloatArray(frameSize)
        // Starts at zero, so the first frame's flux is the sum of all its magnitudes.
        var prevMag = FloatArray(half)
        for (f in 0 until frames) {
            val offset = f * hop
            for (i in 0 until frameSize) {
                re[i] = samples[offset + i] * window[i]
                im[i] = 0f
            }
            Fft.forward(re, im)
            // A new array each frame, because prevMag keeps a reference to this one.
            val mag = FloatArray(half)
            var sum = 0f
            for (k in 0 until half) {
                mag[k] = sqrt(re[k] * re[k] + im[k] * im[k])
                val d = mag[k] - prevMag[k]
                if (d > 0f) sum += d
            }
            flux[f] = sum
            prevMag = mag
        }
        return Envelope(flux, sampleRate.toFloat() / hop)
    }

    /** Positive Änderung der RMS-Energie in log-Skala pro Hop. */
    fun energy(samples: FloatArray, sampleRate: Int, frameSize: Int, hop: Int): Envelope {
        val frames = frameCount(samples.size, frameSize, hop)
        val env = FloatArray(max(frames, 0))
        // Starts at 0, so the first frame's value is its full log energy.
        var prevDb = 0f
        for (f in 0 until frames) {
            val offset = f * hop
            var sumSq = 0.0
            val end = offset + frameSize
            var i = offset
            while (i < end) {
                val s = samples[i]
                sumSq += s * s
                i++
            }
            val rms = sqrt(sumSq / frameSize).toFloat()
            // The 1 + keeps silence at 0 and avoids ln(0); rms 0.001 gives ln 2 ≈ 0.69.
            val db = ln(1f + 1000f * rms)
            env[f] = max(0f, db - prevDb)
            prevDb = db
        }
        return Envelope(env, sampleRate.toFloat() / hop)
    }

    /**
     * Counts only whole frames: 1000 samples, frameSize 256, hop 128 gives 1 + 744 / 128 = 6, the
     * last ending at sample 896.
     */
    private fun frameCount(sampleCount: Int, frameSize: Int, hop: Int): Int =
        if (sampleCount < frameSize) 0 else 1 + (sampleCount - frameSize) / hop

    private fun hann(size: Int): FloatArray = FloatArray(size) {
        (0.5 - 0.5 * cos(2.0 * PI * it / (size - 1))).toFloat()
    }
}
