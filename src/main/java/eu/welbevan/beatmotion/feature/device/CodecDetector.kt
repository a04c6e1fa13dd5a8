/*
 * Inventories the device's codecs through MediaCodecList and answers whether a given video can be
 * decoded. detect walks every regular codec once, setting feature flags and taking maxima over
 * H.264 and HEVC encoders, and falls back to CodecSupport.FALLBACK if the scan throws. Decode
 * checks filter the decoders for one MIME type and accept the video when any of them takes the
 * size; failures and uncheckable input count as decodable rather than blocking.
 */
package eu.welbevan.beatmotion.feature.device

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log

/**
 * Liest aus Android selbst ab, was dieses Gerät kann: MediaCodecList liefert
 * die vorhandenen Encoder und Decoder.
 */
object CodecDetector {

    private const val TAG = "CodecDetector"

    /** Obergrenze der Bildrate für die Decoder-Prüfung. */
    private const val REFERENCE_FPS = 30.0

    /**
     * Ordered from largest to smallest so the first accepted entry is the largest verified short
     * side.
     */
    private val CANDIDATE_SHORT_SIDES = listOf(2160, 1440, 1080, 720, 480, 360)
    private const val VERIFY_FRAME_RATE = 30.0

    /**
     * Any throwable from the platform scan yields the conservative FALLBACK instead of
     * propagating.
     */
    fun detect(apiLevel: Int = Build.VERSION.SDK_INT): CodecSupport = try {
        scan(apiLevel)
    } catch (e: Throwable) {
        Log.w(TAG, "Codec-Inventur fehlgeschlagen, nutze konservative Annahme", e)
        CodecSupport.FALLBACK
    }

    private fun scan(apiLevel: Int): CodecSupport {
        var h264E = false
        var h264HW = false
        var hevcE = false
        var hevcHW = false
        var vp9E = false
        var vp9D = false
        var aacE = false
        var opusE = false
        var maxEncodeHeight = 0
        // Kürzeste Seite, die ein H.264-/HEVC-Encoder in beiden Ausrichtungen
        // bei 30 fps nachweislich annimmt.
        var encodeShortSide = 0

        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            for (type in info.supportedTypes) {
                // Lowercasing lets the comparison with the lowercase MediaFormat MIME constants
                // match regardless of how a codec spells its type.
                val mime = type.lowercase()
                if (info.isEncoder) {
                    when (mime) {
                        MediaFormat.MIMETYPE_VIDEO_AVC -> {
                            h264E = true
                            if (isHardware(info)) h264HW = true
                            // H.264 and HEVC encoders feed the same two maxima, so the result is
                            // the best value across all of them, not per codec.
                            maxEncodeHeight = maxOf(
                                maxEncodeHeight,
                                info.maxHeight(type),
                            )
                            encodeShortSide = maxOf(
                                encodeShortSide,
                                verifiedShortSide(info, type),
                            )
                        }
                        MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                            hevcE = true
                            if (isHardware(info)) hevcHW = true
                            maxEncodeHeight = maxOf(
                                maxEncodeHeight,
                                info.maxHeight(type),
                            )
                            encodeShortSide = maxOf(
                                encodeShortSide,
                                verifiedShortSide(info, type),
                            )
                        }
                        MediaFormat.MIMETYPE_VIDEO_VP9 -> vp9E = true
                        MediaFormat.MIMETYPE_AUDIO_AAC -> aacE = true
                        MediaFormat.MIMETYPE_AUDIO_OPUS -> opusE = true
                    }
                } else if (mime == MediaFormat.MIMETYPE_VIDEO_VP9) {
                    vp9D = true
                }
            }
        }

        return CodecSupport(
            h264Encoder = h264E,
            h264Hardware = h264HW,
            hevcEncoder = hevcE,
            hevcHardware = hevcHW,
            vp9Encoder = vp9E,
            vp9Decoder = vp9D,
            aacEncoder = aacE,
            opusEncoder = opusE,
            maxEncodeHeight = maxEncodeHeight,
            maxEncodeShortSide = encodeShortSide,
            score = DeviceScoring.codecScore(h264E, h264HW, hevcE, hevcHW, vp9E, vp9D, maxEncodeHeight, apiLevel),
        )
    }

    /** Kann dieses Gerät ein Video in [mimeType] mit dieser Größe decodieren? */
    fun canDecode(mimeType: String?, width: Int, height: Int, frameRate: Float): Boolean =
        reasonAgainstDecoding(mimeType, width, height, frameRate) == null

    /**
     * `null` heißt: decodierbar oder nicht prüfbar. Sonst ein Text, der sagt,
     * warum nicht decodiert werden kann.
     */
    fun reasonAgainstDecoding(
        mimeType: String?, width: Int, height: Int, frameRate: Float,
    ): String? {
        // A missing MIME type or a non-positive size cannot be checked and counts as decodable.
        if (mimeType == null || width <= 0 || height <= 0) return null
        return try {
            scanDecodable(mimeType, width, height, frameRate)
        } catch (e: Throwable) {
            Log.w(TAG, "Decoder-Prüfung fehlgeschlagen für $mimeType ${width}x$height", e)
            null
        }
    }

    private fun scanDecodable(
        mimeType: String, width: Int, height: Int, frameRate: Float,
    ): String? {
        // Dolby Vision wird für die Decoder-Prüfung über den HEVC-Unterbau geprüft.
        val base = if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, true)) MediaFormat.MIMETYPE_VIDEO_HEVC else mimeType

        val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { info ->
            !info.isEncoder && info.supportedTypes.any { it.equals(base, true) }
        }
        // With no decoder for the type a reason string is returned, so canDecode yields false.
        if (decoders.isEmpty()) return "kein Decoder für $mimeType"

        // The rate is capped at REFERENCE_FPS and defaults to it: 60 fps is checked as 30, 24
        // stays 24, and 0 or a negative rate becomes 30.
        val rate = frameRate.takeIf { it > 0 }?.toDouble()
            ?.coerceAtMost(REFERENCE_FPS) ?: REFERENCE_FPS

        // One decoder accepting the size is enough; the reason text is only produced when none
        // does.
        return if (decoders.any { d -> d.canDecode(base, width, height, rate) }) null
            else "$width×$height zu groß für den Decoder"
    }

    // Ohne Video-Fähigkeiten gilt der Decoder als geeignet.
    private fun MediaCodecInfo.canDecode(
        mime: String,
        w: Int,
        h: Int,
        fps: Double,
    ): Boolean {
        val caps = getCapabilitiesForType(mime).videoCapabilities ?: return true
        // Size support alone also passes, so a decoder that rejects the size at this frame rate is
        // still accepted if it takes the size at all.
        return caps.areSizeAndRateSupported(w, h, fps) || caps.isSizeSupported(w, h)
    }

    /**
     * Probiert vom großen zum kleinen Raster, bis eines im 16:9-Format in beiden
     * Ausrichtungen bei [VERIFY_FRAME_RATE] angenommen wird.
     */
    private fun verifiedShortSide(info: MediaCodecInfo, mime: String): Int = try {
        val caps = info.getCapabilitiesForType(mime).videoCapabilities
        if (caps == null) {
            0
        } else {
            CANDIDATE_SHORT_SIDES.firstOrNull { short ->
                val long = (short * 16 / 9).let { it - it % 2 }
                // Both landscape and portrait must pass at 30 fps for the short side to count.
                caps.areSizeAndRateSupported(long, short, VERIFY_FRAME_RATE) &&
                    caps.areSizeAndRateSupported(short, long, VERIFY_FRAME_RATE)
            } ?: 0
        }
    } catch (e: Throwable) {
        // A codec whose capabilities cannot be read contributes 0, which leaves the running
        // maximum in scan unchanged.
        0
    }

    /** Ab Android 10 meldet das System Hardware selbst; davor nach Namensmustern. */
    private fun isHardware(info: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            info.isHardwareAccelerated
        } else {
            val n = info.name.lowercase()
            // Names with the platform software prefixes or containing .sw. count as software;
            // every other name counts as hardware.
            !n.startsWith("omx.google.") && !n.startsWith("c2.android.") && !n.contains(".sw.")
        }

    private fun MediaCodecInfo.maxHeight(mime: String): Int = runCatching {
        // Returns 0 when the type has no video capabilities or the query throws, so such encoders
        // never raise maxEncodeHeight.
        getCapabilitiesForType(mime).videoCapabilities?.supportedHeights?.upper ?: 0
    }.getOrDefault(0)
}
