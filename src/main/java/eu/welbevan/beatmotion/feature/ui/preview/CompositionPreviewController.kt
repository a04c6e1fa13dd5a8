/*
 * Plays a preview of the edited composition, effects included, on a SurfaceView and exposes
 * playback state as Compose state. load builds the composition with CompositionFactory and
 * replaces any earlier player. The surface is attached only once both a player and a holder exist,
 * so calls from createView, the surface callbacks and load can arrive in any order. Position
 * changes only through tick, seekTo and releasePlayer, so the caller must poll tick during
 * playback. release removes the surface callback and frees the player.
 */
package eu.welbevan.beatmotion.feature.ui.preview

import android.content.Context
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Size
import androidx.media3.effect.MultipleInputVideoGraph
import androidx.media3.transformer.CompositionPlayer
import eu.welbevan.beatmotion.feature.video.CompositionFactory

/**
 * Vorschau-Controller auf Basis des [CompositionPlayer]: spielt die per
 * [CompositionFactory] gebaute Composition samt Effekten ab.
 */
class CompositionPreviewController(private val context: Context) : PreviewController {

    override val showsEffects = true

    private var holder: SurfaceHolder? = null
    private var player: CompositionPlayer? = null
    private var pendingRequest: PreviewRequest? = null

    private val isPlayingState = mutableStateOf(false)
    override val isPlaying by isPlayingState
    private val positionMsState = mutableStateOf(0L)
    override val positionMs by positionMsState
    private val totalDurationMsState = mutableStateOf(0L)
    override val totalDurationMs by totalDurationMsState
    private val errorState = mutableStateOf<String?>(null)
    override val error by errorState

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) { isPlayingState.value = playing }
        override fun onPlaybackStateChanged(state: Int) {
            // At the end, playback is paused and rewound to 0, so the next play starts from the
            // beginning.
            if (state == Player.STATE_ENDED) {
                pause()
                seekTo(0)
            }
        }
        override fun onPlayerError(e: PlaybackException) {
            Log.w(TAG, "CompositionPlayer gescheitert", e)
            errorState.value = e.errorCodeName
            isPlayingState.value = false
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) { attachSurface() }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { attachSurface() }
        // Pausing here stops playback while no surface exists; a new surface is attached again by
        // surfaceCreated.
        override fun surfaceDestroyed(holder: SurfaceHolder) { pause() }
    }

    override fun createView(context: Context): View =
        SurfaceView(context).also { view ->
            holder = view.holder
            view.holder.addCallback(surfaceCallback)
            attachSurface()
        }

    /**
     * Returns silently while either the player or the holder is missing; the surface is passed
     * together with its current frame size, and a failure is only logged.
     */
    private fun attachSurface() {
        val player = player ?: return
        val holder = holder ?: return
        val surface = holder.surface
        if (surface?.isValid == true) {
            runCatching { player.setVideoSurface(surface, holder.surfaceFrame.run { Size(width(), height()) }) }
                .onFailure { Log.w(TAG, "Surface konnte nicht gesetzt werden", it) }
        }
    }

    override fun load(request: PreviewRequest) {
        pendingRequest = request
        releasePlayer()
        errorState.value = null
        // An empty plan creates no player, so play, pause and seek only update state, and seekTo
        // clamps every target to 0.
        if (request.plan.isEmpty) { totalDurationMsState.value = 0; return }
        try {
            val composition = CompositionFactory.build(
                context, request.plan, request.clips, request.song,
                request.style, request.output, request.bookends, request.clipAudio,
            )
            // Stored before the composition is set, so a failure below releases it.
            CompositionPlayer.Builder(context)
                .setVideoGraphFactory(
                    MultipleInputVideoGraph.Factory()
                )
                .build()
                .also { player = it }
                .apply {
                    addListener(listener)
                    setComposition(composition)
                    prepare()
                }
            // For example, a 30000 ms plan with 2000 ms of bookends gives 32000 ms, which is the
            // upper bound seekTo clamps to.
            totalDurationMsState.value = request.plan.totalDurationMs + request.bookends.totalMs
            attachSurface()
        } catch (e: Throwable) {
            Log.w(TAG, "Composition-Vorschau konnte nicht aufgebaut werden", e)
            releasePlayer()
            // The exception message is preferred; the fixed text is used only when it is null.
            errorState.value = e.message ?: "Vorschau nicht möglich"
        }
    }

    override fun play() {
        val p = player ?: return
        // A finished player would not restart on its own, so it is rewound first.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        p.play()
        // The playing flag is set right away; the listener later corrects it from the player's
        // actual state.
        isPlayingState.value = true
    }

    override fun pause() {
        player?.pause()
        isPlayingState.value = false
    }

    override fun seekTo(timelineMs: Long) {
        // With a total of 32000 ms, a target of 40000 becomes 32000 and −500 becomes 0.
        val target = timelineMs.coerceIn(0, totalDurationMs)
        player?.seekTo(target)
        positionMsState.value = target
    }

    override fun tick() {
        // Negative player positions become 0, and without a player the position is 0.
        positionMsState.value = player?.currentPosition?.coerceAtLeast(0) ?: 0
    }

    override fun release() {
        holder?.removeCallback(surfaceCallback)
        holder = null
        releasePlayer()
    }

    /**
     * Clears the player reference and resets the playing and position state even when release
     * throws, because that failure is swallowed.
     */
    private fun releasePlayer() {
        player?.let { p ->
            p.removeListener(listener)
            runCatching { p.release() }
        }
        player = null
        isPlayingState.value = false
        positionMsState.value = 0
    }

    private companion object {
        const val TAG = "CompositionPreview"
    }
}
