/*
 * Draws one timeline tile for the cut segment at index, with a width set by its length in eighths,
 * the matching clip's thumbnail and a numbered label. A tap passes the index to onSelect. A drag
 * adds up its horizontal distance and, on release, turns it into a whole-position shift that is
 * passed to onMove as (from, to). The tile gets a primary-colored border when index equals
 * selected. Items supplies the tile's data, while segments.size limits the move target and,
 * together with index, keys both the drag state and the gesture handler.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.video.CutLength
import eu.welbevan.beatmotion.feature.video.CutSegment
import kotlin.math.roundToInt

@Composable
internal fun LazyItemScope.SegmentTrackItem(
    items: List<CutSegment>,
    uiState: StudioUiState,
    segments: List<CutSegment>,
    selected: Int,
    onSelect: (Int) -> Unit,
    dragThresholdPx: Float,
    onMove: (Int, Int) -> Unit,
    index: Int,
) {
    // Throws if index is outside items, so callers must pass an index that is valid for items.
    val item = items[index]
    // This is null when no clip has the segment's clipId, and the tile then shows only the black
    // box.
    val clip = uiState.clips.firstOrNull { it.id == item.clipId }
    // Five dp per eighth, clamped: 4 eighths give 20, which is raised to 48 dp, and 80 eighths
    // give 400, which is capped at 320 dp.
    val width = (item.eighths * 5).coerceIn(48, 320).dp
    // Keyed on index and list size, so after a reorder or insertion the drag distance starts at
    // zero instead of keeping a stale value.
    var dragDeltaX by remember(index, segments.size) { mutableStateOf(0f) }
    Column(
        modifier =
            Modifier
                .width(width)
                .fillMaxHeight(0.8f)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(
                    if (index == selected) 2.dp else 0.dp,
                    if (index == selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                    RoundedCornerShape(8.dp),
                ).clickable { onSelect(index) }
                .pointerInput(index, segments.size) {
                    // Restarted with the same keys as dragDeltaX, so onDragEnd reads the current
                    // index and list size.
                    detectDragGestures(
                        onDragStart = { dragDeltaX = 0f },
                        onDragEnd = {
                            // Ziehweg in ganze Positionen umrechnen
                            val offset = (dragDeltaX / dragThresholdPx).roundToInt()
                            if (offset != 0) {
                                // With a threshold of 100 px, a 40 px drag rounds to 0 and does
                                // nothing. A −260 px drag gives −3, so from index 1 the target is
                                // −2, clamped to 0.
                                val target = (index + offset).coerceIn(0, segments.size - 1)
                                // A clamped target that equals index, such as dragging the last
                                // tile further right, sends no move.
                                if (target != index) onMove(index, target)
                            }
                            dragDeltaX = 0f
                        },
                        onDragCancel = { dragDeltaX = 0f },
                    ) { change, dragAmount ->
                        change.consume()
                        // Only x movement counts, and each change is consumed so outer pointer
                        // handlers see it as already used.
                        dragDeltaX += dragAmount.x
                    }
                },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without a clip or thumbnail the box stays plain black, and any image is cropped to
            // fill it.
            clip?.thumbnail?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Shows a 1-based position, so index 0 reads as 1, followed by the short length label for
        // its eighths.
        Text(
            text = stringResource(R.string.editor_track_label, index + 1, CutLength.shortLabel(item.eighths)),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
