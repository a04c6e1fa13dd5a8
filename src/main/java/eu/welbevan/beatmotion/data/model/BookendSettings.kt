/*
 * Stores bookend choices as URI strings and resolves them against a media map into a Bookend, with
 * duration and crossfade clamped through Bookends.
 */
package eu.welbevan.beatmotion.data.model

import eu.welbevan.beatmotion.feature.video.Bookend
import eu.welbevan.beatmotion.feature.video.BookendAudio
import eu.welbevan.beatmotion.feature.video.Bookends
import eu.welbevan.beatmotion.feature.video.MediaRef

data class BookendSettings(
    val videoUri: String? = null,
    val audioUri: String? = null,
    val durationMs: Long = Bookends.DEFAULT_MS,
    val audioMode: BookendAudio = BookendAudio.STATT_SONG,
    val crossfadeMs: Long = Bookends.DEFAULT_CROSSFADE_MS,
) {
    /**
     * Only the video URI counts, so an audio URI set on its own still leaves the settings empty.
     */
    val isEmpty: Boolean get() = videoUri == null

    // null, wenn keine Videoquelle gesetzt ist, sie nicht in media liegt
    // oder die begrenzte Dauer nicht positiv ist.
    fun resolve(media: Map<String, MediaRef>): Bookend? {
        val videoRef = videoUri?.let { media[it] } ?: return null
        val duration = Bookends.clampDuration(durationMs, videoRef.fullDurationMs)
        if (duration <= 0L) return null
        // An audio URI that is missing from media leaves audioRef null instead of failing. The
        // crossfade is clamped against the already clamped duration, so that step must come first.
        return Bookend(
            videoRef = videoRef,
            audioRef = audioUri?.let { media[it] },
            durationMs = duration,
            audioMode = audioMode,
            crossfadeMs = Bookends.clampCrossfade(crossfadeMs, duration),
        )
    }
}
