/*
 * Pointer-input handler that runs horizontal drag detection for one segment. Drag deltas go to a
 * DragAccumulatorHandler and drag end goes to a ResetDragAccumulator. Both hold the same
 * accumulated state, so distance toward the threshold is shared between them and cleared when a
 * gesture ends normally.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SegmentDragHandler(
    private val accumulated: MutableState<Float>,
    private val dragThresholdPx: Float,
    private val onMove: (Int, Int) -> Unit,
    private val index: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd =
                ResetDragAccumulator(
                    accumulated,
                ),
            onHorizontalDrag =
                DragAccumulatorHandler(
                    dragThresholdPx,
                    onMove,
                    index,
                    accumulated,
                ),
        )
    }
}
