/*
 * Releases the held ExoPlayer once the Compose disposable effect is disposed, freeing its
 * resources.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class AudioPreviewOnDispose(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
