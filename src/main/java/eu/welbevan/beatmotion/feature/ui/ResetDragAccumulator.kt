/*
 * Drag-end callback that zeroes the shared accumulator, so leftover partial distance is discarded.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.runtime.MutableState

internal class ResetDragAccumulator(
    private val accumulated: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        accumulated.value =
            0f
    }
}
