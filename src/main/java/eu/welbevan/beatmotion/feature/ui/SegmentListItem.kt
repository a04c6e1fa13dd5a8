/*
 * Renders one row of the segment list, with the segment's number and clip name on the left and its
 * cut length and duration on the right. The invoke extension serves as lazy item content: it reads
 * the segment at index from items and the clip names from state. Tapping the row passes the index
 * to onSelect, and the row at the selected index gets the primary container background.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.video.CutSegment

internal class SegmentListItem(
    private val items: List<CutSegment>,
    private val state: StudioUiState,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside items.
        val segment = items[index]
        // Looks up the clip by id; when none matches, the name falls back to the generic clip
        // string.
        val clip = state.clips.firstOrNull { it.id == segment.clipId }
        val clipName = clip?.displayName ?: stringResource(R.string.editor_clip)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (index == selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable(
                        onClick =
                            remember(
                                onSelect,
                                index,
                            ) { SegmentClickAction(onSelect, index) },
                    ).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // index + 1 numbers rows from 1, and weight 1 lets the name take the space left after
            // the length text, ellipsizing at one line.
            Text(
                stringResource(R.string.editor_numbered, index + 1, clipName),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                stringResource(
                    R.string.editor_length_line,
                    cutLengthLabel(segment.eighths),
                    formatDuration(segment.durationMs),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
