/*
 * Converts horizontal drag deltas into single-step moves, reporting the item index with +1 or -1
 * to onMove.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragAccumulatorHandler(
    private val dragThresholdPx: Float,
    private val onMove: (Int, Int) -> Unit,
    private val index: Int,
    private val accumulated: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        accumulated.value += dragAmount
        // Both comparisons are strict: with threshold 40, deltas 25 then 20 total 45, which fires
        // onMove(index, 1) and resets to zero, so the 5 px excess is dropped.
        when {
            accumulated.value > dragThresholdPx -> {
                onMove(index, 1)
                accumulated.value = 0f
            }
            accumulated.value < -dragThresholdPx -> {
                onMove(index, -1)
                accumulated.value = 0f
            }
        }
    }
}
