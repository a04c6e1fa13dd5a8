package eu.welbevan.beatmotion.feature.ui.preview

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.common.PreviewBackend
import eu.welbevan.beatmotion.feature.common.RenderStrategy
import kotlin.math.abs

/**
 * Preview built from two ExoPlayers.
 *
 * The VIDEO player loads one MediaItem per segment (clipped via
 * ClippingConfiguration), the AUDIO player holds one clipped MediaItem for
 * the song from `audioStartMs`. Effects are not shown.
 */
class DualPlayerPreviewController(
    context: Context,
    private val strategy: RenderStrategy,
) : PreviewController {

    override val showsEffects = false

    private val trackSelector = DefaultTrackSelector(context).apply {
        // Cap the decoded video size at the preview's short side scaled to 16:9.
        val shortSide = strategy.previewResolution.shortSide
        // Both limits use the long side so either orientation fits, e.g. a short side of 720 gives
        // 1280 x 1280.
        val maxLong = shortSide * 16 / 9
        parameters = buildUponParameters()
            .setMaxVideoSize(maxLong, maxLong) // maxWidth, maxHeight
            .build()
    }

    private val videoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setTrackSelector(trackSelector)
        .build()
        .apply {
            volume = 0f // video is muted; the song alone is audible (see load)
            playWhenReady = false
        }
    private val audioPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .build()
        .apply { playWhenReady = false }

    /**
     * Backed by Compose state so readers of these getters recompose when the value changes.
     */
    private val _isPlaying = mutableStateOf(false)
    override val isPlaying: Boolean get() = _isPlaying.value
    private fun setPlaying(v: Boolean) { _isPlaying.value = v }

    private val _positionMs = mutableStateOf(0L)
    override val positionMs: Long get() = _positionMs.value
    private fun setPositionMs(v: Long) { _positionMs.value = v }

    private val _totalDurationMs = mutableStateOf(0L)
    override val totalDurationMs: Long get() = _totalDurationMs.value
    private fun setTotalDurationMs(v: Long) { _totalDurationMs.value = v }

    private val _error = mutableStateOf<String?>(null)
    override val error: String? get() = _error.value
    private fun setError(v: String?) { _error.value = v }

    // Timeline start of each segment, indexed like the video player's media items.
    private var segmentStarts: LongArray = LongArray(0)

    // Without a song (the audio player is then empty) the video player is the clock, and its end ends playing.
    private val hasSong get() = audioPlayer.mediaItemCount > 0

    override fun createView(context: Context): View {
        val layoutRes = when (strategy.previewBackend) {
            PreviewBackend.SURFACE_VIEW -> R.layout.view_preview_surface
            PreviewBackend.TEXTURE_VIEW -> R.layout.view_preview_texture
        }
        val view = LayoutInflater.from(context).inflate(layoutRes, null) as PlayerView
        view.player = videoPlayer
        view.useController = false
        return view
    }

    override fun load(request: PreviewRequest) {
        // Stop both players before their items are replaced so nothing plays from the old plan.
        pause()
        setError(null)

        val plan = request.plan
        if (plan.isEmpty) {
            segmentStarts = LongArray(0)
            setTotalDurationMs(0L)
            return
        }

        // Video: one MediaItem per segment, natural durations, no speed/effects.
        val items = plan.segments.mapNotNull { seg ->
            val ref = request.clips[seg.clipId] ?: return@mapNotNull null
            if (ref.isImage) {
                MediaItem.Builder()
                    .setUri(ref.uri)
                    .setMimeType(ref.mimeType ?: "image/jpeg")
                    .setImageDurationMs(seg.durationMs)
                    .build()
            } else {
                clippedItem(ref.uri, seg.sourceStartMs, seg.durationMs)
            }
        }
        // A segment without its clip has no media item, so only the others keep their start.
        val starts = ArrayList<Long>(plan.segments.size)
        var t = 0L
        plan.segments.forEach { seg ->
            if (seg.clipId in request.clips) starts += t
            t += seg.durationMs
        }
        segmentStarts = starts.toLongArray()
        setTotalDurationMs(t)
        videoPlayer.setMediaItems(items)
        videoPlayer.prepare()

        // Audio: continuous song slice matching the plan's total duration.
        val song = request.song
        // Without a song a slideshow may ask for its clips' own sound.
        videoPlayer.volume = if (song == null && request.clipAudio) 1f else 0f
        if (song == null) {
            audioPlayer.clearMediaItems()
        } else {
            audioPlayer.setMediaItem(clippedItem(song.uri, plan.audioStartMs, plan.totalDurationMs))
            audioPlayer.prepare()
        }

        // Runs after segmentStarts is set; seekTo returns early while it is empty.
        seekTo(0L)
    }

    override fun play() {
        if (segmentStarts.isEmpty()) return
        // A finished song restarts from the top instead of playing nothing.
        if (audioPlayer.playbackState == Player.STATE_ENDED) {
            seekTo(0L)
        }
        videoPlayer.play()
        audioPlayer.play()
        setPlaying(true)
    }

    override fun pause() {
        videoPlayer.pause()
        audioPlayer.pause()
        setPlaying(false)
    }

    override fun seekTo(timelineMs: Long) {
        if (segmentStarts.isEmpty()) return
        val clamped = timelineMs.coerceIn(0L, totalDurationMs)
        // The single audio item starts at the plan start, so timeline ms equal its item position.
        audioPlayer.seekTo(clamped)
        seekVideoTo(clamped)
        setPositionMs(clamped)
    }

    override fun tick() {
        if (segmentStarts.isEmpty()) return
        // Audio is the timeline master (without a song, the video is); video is re-seeked only
        // when it drifts beyond the tolerance.
        val clockPos = if (hasSong) audioPlayer.currentPosition.coerceAtLeast(0L) else videoTimelinePosition()
        setPositionMs(clockPos)
        // Only corrected while playing; a paused video keeps its seeked frame.
        if (isPlaying && abs(videoTimelinePosition() - clockPos) > DRIFT_TOLERANCE_MS) {
            seekVideoTo(clockPos)
        }
    }

    override fun release() {
        // Detach first so an ended callback cannot pause or seek released players.
        audioPlayer.removeListener(audioListener)
        videoPlayer.removeListener(videoListener)
        videoPlayer.release()
        audioPlayer.release()
    }

    /** Global timeline position implied by the video player's own current item + position. */
    private fun videoTimelinePosition(): Long {
        val idx = videoPlayer.currentMediaItemIndex
        // An index outside the loaded segments reads as timeline position 0.
        if (idx < 0 || idx >= segmentStarts.size) return 0L
        return segmentStarts[idx] + videoPlayer.currentPosition.coerceAtLeast(0L)
    }

    private fun seekVideoTo(timelineMs: Long) {
        // Starts ascend, so the last start at or before the time is its segment; e.g. [0, 2000,
        // 5000] at 3500 gives index 1, offset 1500. A negative time falls back to index 0.
        val idx = segmentStarts.indexOfLast { it <= timelineMs }.coerceAtLeast(0)
        videoPlayer.seekTo(idx, timelineMs - segmentStarts[idx])
    }

    private fun clippedItem(uri: Uri, startMs: Long, durationMs: Long): MediaItem =
        MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(startMs + durationMs)
                    .build()
            )
            .build()

    private val audioListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                // Rewind both audio and video back to the start of the plan.
                pause()
                seekTo(0L)
            }
        }

        // Only audio errors reach here; the code name is kept as the message, and the video stops too.
        override fun onPlayerError(playbackError: PlaybackException) {
            setError(playbackError.errorCodeName)
            pause()
        }
    }

    private val videoListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!hasSong) audioListener.onPlaybackStateChanged(playbackState)
        }
    }

    /**
     * Must stay below the listener declarations, which are initialised in order and would
     * otherwise still be null here.
     */
    init {
        audioPlayer.addListener(audioListener)
        videoPlayer.addListener(videoListener)
    }

    companion object {
        /**
         * Drift in either direction up to this many ms is left alone to avoid constant video
         * re-seeks.
         */
        const val DRIFT_TOLERANCE_MS = 110L
    }
}
