package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.effects.ImageOverlaySpec
import eu.welbevan.beatmotion.feature.effects.OverlaySpec
import eu.welbevan.beatmotion.feature.effects.TextOverlaySpec

/**
 * Draws every overlay in an interactive coordinate layer over the preview: the
 * selected one highlighted, the rest dimmer — each draggable, so a layer can be
 * positioned visually. Tapping/dragging an overlay selects it.
 *
 * Positions are stored as anchor fractions; this layer maps anchor ↔ pixel through
 * its own measured size (see [OverlayCoordinates]). The handle is the overlay's own
 * label, and the drag moves its anchor point.
 */
@Composable
fun OverlayDragLayer(
    overlays: List<OverlaySpec>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onMove: (id: String, anchorX: Float, anchorY: Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no overlays no box is added, so the preview receives no extra touch layer.
    if (overlays.isEmpty()) return
    val density = LocalDensity.current
    // Measured size in pixels as width to height; it stays 0 to 0 until onSizeChanged runs.
    var size by remember { mutableStateOf(0f to 0f) }
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { size = it.width.toFloat() to it.height.toFloat() },
    ) {
        val (width, height) = size
        // Until the first measurement the size is 0 by 0, so nothing is drawn rather than mapping
        // anchors against an empty area.
        if (width <= 0f || height <= 0f) return@Box
        overlays.forEach { overlay ->
            // The drag detector below is not restarted on recomposition: it reads the overlay's
            // anchor through this state, not the one of its first composition.
            val current by rememberUpdatedState(overlay)
            val (px, py) = OverlayCoordinates.toPixels(overlay.anchorX, overlay.anchorY, width, height)
            val selected = overlay.id == selectedId
            // A blank text overlay shows the placeholder so its handle still has a visible label
            // to grab.
            val label = when (overlay) {
                is TextOverlaySpec -> overlay.text.ifBlank { stringResource(R.string.overlay_placeholder) }
                is ImageOverlaySpec -> overlay.displayName
            }
            Box(
                modifier = Modifier
                    .offset(with(density) { (px - HANDLE_HALF_PX).toDp() }, with(density) { (py - HANDLE_HALF_PX).toDp() })
                    .rotate(overlay.rotationDegrees)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f) else Color.Black.copy(alpha = 0.45f))
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .pointerInput(overlay.id, width, height) {
                        // Both detectors are keyed on width and height, so they restart after a
                        // resize and map with the new size.
                        detectTapGestures(onTap = { onSelect(overlay.id) })
                    }
                    .pointerInput(overlay.id, width, height) {
                        // Dragging an unselected overlay selects it first; consuming each change
                        // keeps the movement from also reaching other pointer handlers.
                        // The finger's position adds up here: the moved anchor reaches this layer
                        // only with a later frame, after more drag steps may have come.
                        var position = Offset.Zero
                        detectDragGestures(
                            onDragStart = {
                                onSelect(overlay.id)
                                val (qx, qy) = OverlayCoordinates.toPixels(current.anchorX, current.anchorY, width, height)
                                position = Offset(qx, qy)
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                // New position is the anchor at the drag's start in pixels plus the drag so far.
                                position += dragAmount
                                val (anchorX, anchorY) = OverlayCoordinates.toAnchor(position.x, position.y, width, height)
                                onMove(overlay.id, anchorX, anchorY)
                            },
                        )
                    },
            ) {
                // One ellipsized line keeps a long label from widening the handle.
                Text(
                    text = label,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Shifts each handle up and left of its anchor pixel, e.g. anchor at (500, 300) puts the handle's
 * top-left at (466, 266).
 */
private const val HANDLE_HALF_PX = 34f
