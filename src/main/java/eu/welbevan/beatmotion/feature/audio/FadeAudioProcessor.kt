package eu.welbevan.beatmotion.feature.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/**
 * Rampt die beiden Enden des AUSGABESTROMS auf, nicht die Quelle.
 *
 * Die Fenster sitzen deshalb immer an den
 * Grenzen des genutzten Bereichs — nicht im Rohmaterial, sondern in dem, was tatsächlich
 * abgespielt wird.
 */
class FadeAudioProcessor(
    /** Dauer je Ende in Mikrosekunden. 0 = keine Blende. */
    private val fadeUs: Long,
    /** Gesamtdauer des Ausgabestroms, Mikrosekunden. */
    private val totalUs: Long,
) : BaseAudioProcessor() {

    /**
     * Set in onConfigure and zeroed in onReset. queueInput divides by sampleRate, so it needs a
     * configured format.
     */
    private var sampleRate = 0
    private var channelCount = 0

    /** Position im Ausgabestrom, als Frame-Zähler — ganzzahlig, ohne Drift. */
    private var framesProcessed = 0L

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Samples are read and written as signed shorts, so any other encoding is rejected here.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // Nur 16-Bit-PCM wird verarbeitet.
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        sampleRate = inputAudioFormat.sampleRate
        channelCount = inputAudioFormat.channelCount
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return

        // Einheitlicher Gain pro Frame: alle Kanaele folgen demselben Umschlag.
        val bytesPerFrame = BYTES_PER_SAMPLE * channelCount
        // The output holds exactly as many bytes as the input.
        val buffer = replaceOutputBuffer(remaining)
        while (inputBuffer.remaining() >= bytesPerFrame) {
            // Derived from the integer frame count. For example, frame 44100 at 44.1 kHz is
            // 1000000 µs.
            val positionUs = framesProcessed * 1_000_000L / sampleRate
            val gain = FadeRamp.gainAt(positionUs, totalUs, fadeUs)
            for (c in 0 until channelCount) {
                val sample = inputBuffer.short
                // gain is within 0..1, so the product stays in short range. toInt truncates toward
                // zero.
                buffer.putShort((sample * gain).toInt().toShort())
            }
            framesProcessed++
        }
        // Angebrochener Frame am Rand durchreichen, statt Bytes fallenzulassen.
        while (inputBuffer.hasRemaining()) buffer.put(inputBuffer.get())
        // The flip makes the written bytes readable as output.
        buffer.flip()
    }

    /**
     * The position resets on flush, so the fade-in starts again from zero.
     */
    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        // Rampe beginnt von vorn.
        framesProcessed = 0L
    }

    override fun onReset() {
        sampleRate = 0
        channelCount = 0
        framesProcessed = 0L
    }

    private companion object {
        const val BYTES_PER_SAMPLE = 2
    }
}
