/*
 * Decodes a track to mono samples, builds an onset envelope whose kind and hop size follow the
 * strategy's onset algorithm, estimates tempo from that envelope, and packages the resulting
 * BeatGrid together with an EnergyProfile as a SongAnalysis. The whole pipeline runs on
 * Dispatchers.Default. Before each of the four stages, onStep receives a German progress label,
 * always in the same order.
 */
package eu.welbevan.beatmotion.feature.audio

import android.net.Uri
import eu.welbevan.beatmotion.feature.common.OnsetAlgorithm
import eu.welbevan.beatmotion.feature.common.RenderStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Erkennt BPM, Beat-Raster und Energieverlauf einer Spur.
 */
class BpmDetector(
    private val decoder: AudioDecoder,
) {

    suspend fun detect(
        uri: Uri,
        strategy: RenderStrategy,
        onStep: (String) -> Unit = {},
    ): SongAnalysis = withContext(Dispatchers.Default) {
        onStep("Tonspur wird dekodiert")
        val audio = decoder.decodeMono(uri)

        // ENERGY steps 512 samples per frame and the spectral algorithms step 256, while every
        // algorithm uses the same 1024-sample frame, so the spectral envelopes get twice as many
        // frames.
        val hopSize = when (strategy.onsetAlgorithm) {
            OnsetAlgorithm.ENERGY -> 512
            else -> 256
        }

        onStep(
            when (strategy.onsetAlgorithm) {
                OnsetAlgorithm.ENERGY -> "Energie-Hüllkurve wird berechnet"
                else -> "Spectral Flux wird berechnet"
            },
        )
        // The when has no else branch, so every OnsetAlgorithm value must be named here.
        val envelope = when (strategy.onsetAlgorithm) {
            OnsetAlgorithm.ENERGY -> OnsetEnvelope.energy(audio.samples, audio.sampleRate, FRAME_SIZE, hopSize)
            OnsetAlgorithm.SPECTRAL_FLUX,
            OnsetAlgorithm.SPECTRAL_FLUX_REFINED,
            -> OnsetEnvelope.spectralFlux(audio.samples, audio.sampleRate, FRAME_SIZE, hopSize)
        }

        onStep("Tempo wird geschätzt")
        // Only SPECTRAL_FLUX_REFINED asks the estimator for the multi-window BPM.
        val estimate = TempoEstimator.estimate(
            envelope = envelope,
            multiWindow = strategy.onsetAlgorithm == OnsetAlgorithm.SPECTRAL_FLUX_REFINED,
        )

        onStep("Energieverlauf wird ausgewertet")
        // Dauer der Quelle bevorzugen; ohne bekannte Dauer die Länge der Hüllkurve nehmen.
        val analyzedDuration = audio.sourceDurationMs.takeIf { it > 0 } ?: envelope.durationMs
        // trackDurationMs bounds BeatGrid.beatCount, so a shorter fallback duration yields fewer
        // beats.
        val grid = BeatGrid(
            bpm = estimate.bpm,
            confidence = estimate.confidence,
            firstBeatMs = estimate.firstBeatMs,
            trackDurationMs = analyzedDuration,
        )
        // The energy curve is built from the same envelope as the tempo, so both share its rate.
        SongAnalysis(
            grid = grid,
            energy = EnergyAnalysis.from(envelope),
        )
    }

    private companion object {
        /** ~23 ms Analysefenster bei 44,1 kHz. */
        const val FRAME_SIZE = 1024
    }
}
