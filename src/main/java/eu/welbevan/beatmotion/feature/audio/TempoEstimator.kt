package eu.welbevan.beatmotion.feature.audio

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Schätzt Primärtempo und Phase aus einer Onset-Hüllkurve.
 *
 * Pipeline:
 *  1. gleitenden 0,4-s-Mittelwert abziehen, halbwellen-gleichrichten und auf Mittelwert 0 und
 *     Einheitsvarianz normalisieren;
 *  2. Autokorrelation über den Lag-Bereich;
 *  3. perzeptiver Prior (log2 um 120 BPM, σ = 0,9 Oktaven);
 *  4. Oktavfaltung: score[τ] += 0,5·r[2τ] + 0,25·r[3τ];
 *  5. Primärpeak per parabolischer Interpolation;
 *  6. Phase: die ganzzahlige Startposition, deren Beat-Gitter die größte Hüllkurvensumme hat.
 */
object TempoEstimator {

    private const val PRIOR_CENTER_BPM = 120.0
    private const val PRIOR_WIDTH_OCTAVES = 0.9

    /**
     * @param multiWindow BPM als Median über drei Teilfenster statt aus der ganzen Hüllkurve;
     * die Konfidenz stammt weiterhin aus der ganzen Hüllkurve.
     */
    fun estimate(
        envelope: Envelope,
        minBpm: Float = 60f,
        maxBpm: Float = 190f,
        multiWindow: Boolean = false,
    ): TempoEstimate {
        // With fewer than 16 frames the result is the prior centre, 120 BPM, with confidence 0.
        if (envelope.size < 16) return TempoEstimate(PRIOR_CENTER_BPM.toFloat(), 0f, 0L)
        val normalized = normalize(envelope.values, envelope.rateHz)
        val first = peakBpm(normalized, envelope.rateHz, minBpm, maxBpm)
        // The confidence always comes from the whole envelope, even when the BPM comes from
        // sub-windows.
        val bpm = if (multiWindow) multiWindowBpm(normalized, envelope.rateHz, minBpm, maxBpm)
        else first.first
        val firstBeat = estimatePhaseMs(normalized, envelope.rateHz, bpm)
        return TempoEstimate(bpm, first.second, firstBeat)
    }

    /** 0,4-s-Bewegungsmittelwert abziehen → Halbwellen-Gleichrichtung → Z-Norm. */
    internal fun normalize(values: FloatArray, rateHz: Float): FloatArray {
        val n = values.size
        // At 86 Hz this is 34 frames; it is never below 3.
        val win = max(3, (0.4f * rateHz).toInt())
        val out = FloatArray(n)
        // Präfixsummen für den gleitenden Mittelwert
        val prefix = DoubleArray(n + 1)
        for (i in 0 until n) prefix[i + 1] = prefix[i] + values[i]
        var sum = 0.0
        var count = 0
        for (i in 0 until n) {
            // Near the edges the window is clipped and the mean divides by the actual count hi -
            // lo.
            val lo = max(0, i - win / 2)
            val hi = min(n, i + win / 2 + 1)
            val mean = (prefix[hi] - prefix[lo]) / (hi - lo)
            val v = (values[i] - mean).let { if (it > 0.0) it.toFloat() else 0f }
            out[i] = v
            sum += v
            count++
        }
        val mean = if (count > 0) sum / count else 0.0
        var sumSq = 0.0
        for (i in 0 until n) { val d = out[i] - mean; sumSq += d * d }
        val std = sqrt(sumSq / max(1, n))
        // When std is almost zero the values are left unscaled rather than divided by it.
        if (std > 1e-9) for (i in 0 until n) out[i] = ((out[i] - mean) / std).toFloat()
        return out
    }

    private fun peakBpm(normalized: FloatArray, rateHz: Float, minBpm: Float, maxBpm: Float): Pair<Float, Float> {
        val n = normalized.size
        // Lag in frames = 60 · rate / BPM: at 86 Hz, 190 BPM gives 27 and 60 BPM gives 86. tauMax
        // is capped at n / 2, so every lag keeps at least half the samples as overlap.
        val tauMin = max(2, (60f * rateHz / maxBpm).roundToInt())
        val tauMax = min(n / 2, (60f * rateHz / minBpm).roundToInt())
        if (tauMax <= tauMin) return PRIOR_CENTER_BPM.toFloat() to 0f

        // 2. Autokorrelation je Lag (normiert auf die Anzahl gemeinsamer Samples).
        val r = DoubleArray(tauMax + 1)
        for (tau in tauMin..tauMax) {
            var sum = 0.0
            for (j in 0 until n - tau) sum += normalized[j] * normalized[j + tau]
            // Dividing by the overlap stops long lags from losing score just because they have
            // fewer products.
            r[tau] = sum / (n - tau)
        }

        // 3.+4. perzeptiver Prior × Oktavfaltung.
        val score = DoubleArray(tauMax + 1)
        for (tau in tauMin..tauMax) {
            var s = r[tau]
            // The 2τ and 3τ terms are added only inside the computed range, so long lags get fewer
            // boosts.
            if (2 * tau <= tauMax) s += 0.5 * r[2 * tau]
            if (3 * tau <= tauMax) s += 0.25 * r[3 * tau]
            // A lag worth 240 BPM is one octave off and is weighted exp(-0.5 · (1 / 0.9)²) ≈ 0.54.
            val octaves = log2(60.0 * rateHz / tau / PRIOR_CENTER_BPM)
            s *= exp(-0.5 * (octaves / PRIOR_WIDTH_OCTAVES) * (octaves / PRIOR_WIDTH_OCTAVES))
            score[tau] = s
        }

        // 5. Primärpeak + parabolische Interpolation.
        var bestTau = tauMin
        for (tau in tauMin..tauMax) if (score[tau] > score[bestTau]) bestTau = tau
        // Interpolates only interior peaks; clamping to ±0.5 keeps the result between the
        // neighbouring lags.
        val delta = if (bestTau in (tauMin + 1) until tauMax) {
            val a = score[bestTau - 1]
            val b = score[bestTau]
            val c = score[bestTau + 1]
            val denom = a - 2 * b + c
            if (abs(denom) < 1e-12) 0.0 else (0.5 * (a - c) / denom).coerceIn(-0.5, 0.5)
        } else 0.0
        val tauEff = bestTau + delta

        // Konfidenz: z-Wert des Peaks gegenüber der Score-Funktion, per tanh auf [0, 1].
        var mean = 0.0
        for (tau in tauMin..tauMax) mean += score[tau]
        mean /= (tauMax - tauMin + 1)
        var variance = 0.0
        for (tau in tauMin..tauMax) variance += (score[tau] - mean) * (score[tau] - mean)
        val std = sqrt(variance / (tauMax - tauMin + 1))
        val z = if (std > 1e-12) (score[bestTau] - mean) / std else 0.0
        // z = 4 gives tanh(1) ≈ 0.76; a negative z becomes 0.
        val confidence = tanh(z / 4.0).coerceIn(0.0, 1.0).toFloat()

        val bpm = (60.0 * rateHz / tauEff).toFloat()
        return bpm to confidence
    }

    /**
     * Drei überlappende Teilfenster (je 55 % der Hüllkurve) → Peaks einzeln bestimmen → Median.
     * Ist ein Teilfenster kürzer als drei Perioden bei [minBpm], zählt die ganze Hüllkurve.
     */
    private fun multiWindowBpm(normalized: FloatArray, rateHz: Float, minBpm: Float, maxBpm: Float): Float {
        val n = normalized.size
        val windowLen = (n * 0.55).toInt()
        val tauMax = (60f * rateHz / minBpm).roundToInt()
        // This tauMax is not capped at n / 2, unlike the one in peakBpm.
        if (windowLen < tauMax * 3) return peakBpm(normalized, rateHz, minBpm, maxBpm).first
        // For n = 1000: windowLen 550, with starts 0, 225 and 450.
        val starts = listOf(0, (n - windowLen) / 2, n - windowLen)
        val bpms = starts.map { s ->
            peakBpm(normalized.copyOfRange(s, s + windowLen), rateHz, minBpm, maxBpm).first
        }.sorted()
        return bpms[bpms.size / 2]
    }

    /**
     * Phase (6.): summiert die Hüllkurve entlang des Beat-Gitters mit Periode τ für jede
     * ganzzahlige Startposition in [0, τ) und liefert die beste Startposition in Millisekunden.
     */
    internal fun estimatePhaseMs(normalized: FloatArray, rateHz: Float, bpm: Float): Long {
        val tau = 60.0 * rateHz / bpm                  // Periode in Frames (Gleitkomma)
        if (tau < 1.0 || normalized.isEmpty()) return 0L
        val tauInt = tau.roundToInt().coerceAtLeast(1)

        fun score(phase: Double): Double {
            var s = 0.0
            var pos = phase
            while (pos < normalized.size) {
                // Positions add up the fractional τ and are rounded one by one, so the grid does
                // not drift over long tracks.
                val idx = pos.roundToInt()
                if (idx in normalized.indices) s += normalized[idx]
                pos += tau
            }
            return s
        }
        var bestPhase = 0
        var bestScore = Double.NEGATIVE_INFINITY
        for (phase in 0 until tauInt) {
            val s = score(phase.toDouble())
            // The strict > keeps the earliest phase on ties.
            if (s > bestScore) { bestScore = s; bestPhase = phase }
        }
        // Phase 10 at 86 Hz gives 116 ms.
        return (bestPhase / rateHz * 1000f).toLong()
    }

}
