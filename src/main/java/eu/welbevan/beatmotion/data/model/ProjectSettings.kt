/*
 * Bundles a project's render choices with defaults and derives resolved values from them: bookends
 * resolved against a media map, an output aspect that falls back to detection from the clips, and
 * the cut limit in milliseconds.
 */
package eu.welbevan.beatmotion.data.model

import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.effects.StylePreset
import eu.welbevan.beatmotion.feature.video.Bookends
import eu.welbevan.beatmotion.feature.video.MediaRef
import eu.welbevan.beatmotion.feature.video.SlideshowLength

data class ProjectSettings(
    val targetLength: TargetLength = TargetLength.S30,
    val audioStartMs: Long? = null,
    val aspect: OutputAspect? = null,
    val fillMode: FillMode = FillMode.BESCHNEIDEN,
    val preset: StylePreset? = null,
    val dynamicMix: Boolean = true,
    val clipBeats: Int? = null,
    val imageBeats: Int? = null,
    val slideshowLength: SlideshowLength = SlideshowLength.PRO_BILD,
    val slidePerItemMs: Long = 3_000L,
    val slideshowClipAudio: Boolean = false,
    val intro: BookendSettings = BookendSettings(),
    val outro: BookendSettings = BookendSettings(),
) {
    /** Auswahl in gelöste [Bookends] übersetzen. */
    fun bookends(media: Map<String, MediaRef>): Bookends =
        Bookends(intro.resolve(media), outro.resolve(media))

    /**
     * An aspect that has been set wins, and null means it is detected from the clips.
     */
    fun resolveAspect(clips: List<MediaClip>): OutputAspect = aspect ?: AspectDetector.detect(clips)

    /** Schnittgrenze: Reel-Länge bzw. ganzer Song, Song-Ende und technische Obergrenze. */
    fun effectiveLimitMs(deviceMaxMs: Long, songDurationMs: Long, resolvedStartMs: Long): Long {
        // Clamped at zero so a start past the song's end gives a limit of 0 rather than a negative
        // value.
        val songRemaining = (songDurationMs - resolvedStartMs).coerceAtLeast(0L)
        // Example: a 200_000 ms song started at 50_000 leaves 150_000; S30 yields 30_000 unless
        // deviceMaxMs is lower, while GANZER_SONG has a null duration and uses 150_000.
        return minOf(targetLength.durationMs ?: songRemaining, songRemaining, deviceMaxMs)
    }
}
