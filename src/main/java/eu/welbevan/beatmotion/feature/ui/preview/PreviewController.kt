package eu.welbevan.beatmotion.feature.ui.preview

import android.content.Context
import android.view.View

/**
 * Preview abstraction: loads a [PreviewRequest], exposes playback state and
 * provides the view that displays it.
 */
interface PreviewController {
    val isPlaying: Boolean
    val positionMs: Long
    val totalDurationMs: Long
    val error: String?
    val showsEffects: Boolean

    /** Creates the [View] that displays this controller's playback. */
    fun createView(context: Context): View

    fun load(request: PreviewRequest)
    fun play()
    fun pause()
    /**
     * Decides by the current isPlaying, so play() and pause() must update it.
     */
    fun togglePlayback() = if (isPlaying) pause() else play()
    fun seekTo(timelineMs: Long)

    /** Advances playhead state/sync from the player. */
    fun tick()

    fun release()
}
