/*
 * Effect cleanup that releases the preview controller when Compose disposes the effect, on leaving
 * composition or re-keying.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import eu.welbevan.beatmotion.feature.ui.preview.PreviewController

internal class PreviewControllerDisposable(
    private val controller: PreviewController,
) : DisposableEffectResult {
    override fun dispose() = controller.release()
}
