/*
 * Turns a file's first audio track into mono float samples and then into a coarse peak waveform
 * for display. decodeMono drives extractor and codec in one loop: each pass feeds at most one
 * compressed sample and drains at most one output buffer. Each output buffer is downmixed by
 * averaging its channels into a growing array, until the decoder flags end of stream.
 * extractWaveform decodes the whole track through decodeMono and only then bins the samples. Codec
 * and extractor are released in finally, also when the coroutine is cancelled.
 */
package eu.welbevan.beatmotion.feature.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Dekodiert die erste Audiospur einer Datei per [MediaExtractor] und [MediaCodec] zu
 * Mono-PCM (Float, -1..1) in der Abtastrate der Quelle.
 */
class AudioDecoder(private val context: Context) {

    suspend fun decodeMono(uri: Uri): PcmAudio = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with audio/ is used; a file without one fails
            // with IOException.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("Keine Audiospur")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // The container gives microseconds: 183_500_000 becomes 183_500 ms. A missing duration
            // stays 0 and is later derived from the decoded frame count.
            val durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L
            // Initial values from the container; an output-format change from the decoder replaces
            // them before the PCM is read.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()

            // Starts at 65_536 samples, about 1.5 s at 44.1 kHz, and grows as needed.
            var samples = FloatArray(1 shl 16)
            var count = 0
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                // Checked every pass, so cancellation leaves the loop by exception and finally
                // still frees the codec.
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        // A negative size means the extractor has no samples left: an empty buffer
                        // with the end-of-stream flag makes the decoder flush its remaining
                        // output.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val out = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (out >= 0) {
                    // 16-Bit-PCM, Kanäle verschränkt: je Frame der Mittelwert aller Kanäle.
                    val pcm = decoder.getOutputBuffer(out)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                    // Offset and size are in bytes; halving gives 16-bit sample indices, e.g.
                    // offset 0 and size 4096 select shorts 0 until 2048.
                    pcm.position(info.offset / 2).limit((info.offset + info.size) / 2)
                    // Samples are interleaved, so 2048 shorts over 2 channels give 1024 frames.
                    val frames = pcm.remaining() / channels
                    // Doubles the capacity, or jumps straight to the needed size when one buffer
                    // holds more than double.
                    if (count + frames > samples.size) samples = samples.copyOf(maxOf(samples.size * 2, count + frames))
                    repeat(frames) {
                        var sum = 0f
                        repeat(channels) { sum += pcm.get() / 32768f }
                        samples[count++] = sum / channels
                    }
                    decoder.releaseOutputBuffer(out, false)
                    // Input end alone does not stop the loop; only this output flag does, after
                    // the last buffer's frames were stored.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // Trims to the frames actually decoded. Fallback example: 441_000 frames at 44_100 Hz
            // give 10_000 ms.
            PcmAudio(samples.copyOf(count), sampleRate, durationMs.takeIf { it > 0 } ?: count * 1000L / sampleRate)
        } finally {
            // Wrapped so a failure while stopping or releasing the codec does not replace the
            // exception already leaving the try.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    /** Ein Betrags-Spitzenwert je Darstellungspunkt über die ganze Spur. */
    suspend fun extractWaveform(uri: Uri, points: Int = WAVEFORM_POINTS): Waveform {
        val audio = decodeMono(uri)
        // An empty track yields an empty array, so the loop below never divides by a zero sample
        // count.
        val peaks = FloatArray(if (audio.samples.isEmpty()) 0 else points)
        for (i in audio.samples.indices) {
            // Long math keeps i * points from overflowing; with 1000 samples and 400 points,
            // sample 999 lands in bin 399, so bins stay in 0 until points.
            val bin = (i.toLong() * points / audio.samples.size).toInt()
            peaks[bin] = maxOf(peaks[bin], abs(audio.samples[i]))
        }
        return Waveform(peaks, audio.sourceDurationMs)
    }

    private companion object {
        /**
         * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding and
         * draining.
         */
        const val TIMEOUT_US = 10_000L
        const val WAVEFORM_POINTS = 400
    }
}
