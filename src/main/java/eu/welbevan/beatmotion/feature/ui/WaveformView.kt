/*
 * Draws the edited audio as vertical bars scaled to its loudest peak, highlights the chosen
 * interval, marks detected drops along the top edge and draws a playhead line. Taps and horizontal
 * drags are turned into audio milliseconds by msAt, which converts a pixel position into a time. A
 * tap calls onScrub right away, while a drag first moves only a local preview of the interval and
 * calls onScrub once when the drag ends. A placeholder text is shown instead while no usable
 * waveform is available.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.audio.Waveform
import kotlin.math.roundToLong

/**
 * Waveform des editierten Ausschnitts:
 * ein Minimum einzeichnen, gewähltes Intervall hervorheben, Playhead mitlaufen
 * lassen. Antippen/Ziehen scrubbt die Wiedergabe (Callback nimmt Audio-Millisekunden).
 */
@Composable
fun WaveformView(
    waveform: Waveform?,
    selectionStartMs: Long,
    selectionDurationMs: Long,
    positionMs: Long,
    isPlaying: Boolean,
    dropsMs: List<Long> = emptyList(),
    onScrub: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the previewed start in milliseconds while a drag runs and is null otherwise; while it
    // is set it replaces selectionStartMs, so the band follows the finger before the caller learns
    // of it.
    var drag by remember { mutableStateOf<Long?>(null) }
    val displayedStart = drag ?: selectionStartMs
    val colorIdle = MaterialTheme.colorScheme.onSurfaceVariant
    val colorSelection = MaterialTheme.colorScheme.primary
    val colorPlayhead = MaterialTheme.colorScheme.secondary
    // Zeilen-Hintergrund in der Flächenfarbe des Themes.
    val tileColor = MaterialTheme.colorScheme.surface
    val colorDrop = MaterialTheme.colorScheme.tertiary

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(tileColor),
        contentAlignment = Alignment.Center,
    ) {
        // A null waveform, zero bins or a non-positive duration falls through to the placeholder,
        // which also keeps the later divisions by bins and durationMs from dividing by zero.
        if (waveform != null && waveform.size != 0 && waveform.durationMs > 0) {
            val durationMs = waveform.durationMs
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(durationMs) {
                        // Both detectors are keyed on durationMs, so they restart with a new
                        // duration instead of mapping positions with the old one.
                        detectTapGestures { offset ->
                            onScrub(msAt(offset.x, size.width, durationMs))
                        }
                    }
                    .pointerInput(durationMs) {
                        // Moves only update drag, and onScrub is called once with the last value
                        // on drag end; a cancelled drag is discarded without scrubbing.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                drag?.let { onScrub(it) }
                                drag = null
                            },
                            onDragCancel = { drag = null },
                            onHorizontalDrag = { change, _ ->
                                change.consume()
                                drag = msAt(change.position.x, size.width, durationMs)
                            },
                        )
                    },
            ) {
                val h = size.height
                val mid = h / 2f
                val bins = waveform.size
                // Spreads the bins evenly across the width, for example 400 px and 200 bins give 2
                // px per bar.
                val barWidth = size.width / bins
                // Untergrenze verhindert Division durch (fast) null bei stillen Spuren.
                val peak = maxOf(waveform.peaks.maxOrNull() ?: 1f, 0.02f)

                // Turns times into pixels by their share of the duration, for example a start of
                // 15000 ms in 60000 ms on 400 px lies at 100 px.
                val selStartPx = (displayedStart.toFloat() / durationMs) * size.width
                val selWidthPx = (selectionDurationMs.toFloat() / durationMs) * size.width
                val selRight = selStartPx + selWidthPx

                fun color(index: Int): Color {
                    val xPx = index * barWidth
                    // A bar counts as selected as soon as any part of it overlaps the band, not
                    // only when it lies fully inside.
                    val inside = xPx + barWidth >= selStartPx && xPx <= selRight
                    return if (inside) colorSelection else colorIdle.copy(alpha = 0.35f)
                }

                for (i in 0 until bins) {
                    val x = i * barWidth
                    val amp = (waveform.peaks[i] / peak).coerceIn(0f, 1f)
                    // Amplitudes are relative to the loudest bin and fill at most 88 % of the
                    // height; the 1.5 px minimum keeps silent bins visible as a thin line.
                    val barHeight = maxOf(amp * (0.88f * h), 1.5f)
                    // Trimming 0.6 px from each bar leaves a gap between neighbours, and the 0.6
                    // px floor keeps very narrow bars drawable.
                    drawRect(
                        color = color(i),
                        topLeft = Offset(x, mid - barHeight / 2f),
                        size = Size(maxOf(barWidth - 0.6f, 0.6f), barHeight),
                    )
                }
                // Markierter Zeitstrahl: das gewählte Intervall als Band.
                if (selRight > selStartPx) {
                    drawRect(
                        color = colorSelection.copy(alpha = 0.14f),
                        topLeft = Offset(selStartPx, 0f),
                        size = Size(selRight - selStartPx, h),
                    )
                }
                // Erkannte Drops als kurze Marken oben.
                dropsMs.forEach { dropMs ->
                    val xPx = (dropMs.toFloat() / durationMs) * size.width
                    // Drops that map outside the drawn width are skipped.
                    if (xPx in 0f..size.width) {
                        drawRect(
                            color = colorDrop,
                            topLeft = Offset(xPx - 1f, 0f),
                            size = Size(2f, h * 0.22f),
                        )
                    }
                }
                // The playhead appears while playing or once the position has moved past zero.
                if (isPlaying || positionMs > 0) {
                    // The position is added to the selection start, for example 100 px plus 5000
                    // of 60000 ms on 400 px gives about 133 px.
                    val px = selStartPx + (positionMs.toFloat() / durationMs) * size.width
                    if (px in 0f..size.width) {
                        drawRect(
                            colorPlayhead,
                            topLeft = Offset(px - 1f, 0f),
                            size = Size(2f, h),
                        )
                    }
                }
            }
        } else {
            Text(
                text = stringResource(R.string.waveform_computing),
                color = colorIdle,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Returns 0 for a zero or negative width, and clamps the fraction so drags past either edge give 0
 * or durationMs; 200 px of 400 px over 60000 ms gives 30000.
 */
private fun msAt(xPx: Float, widthPx: Int, durationMs: Long): Long {
    if (widthPx <= 0) return 0L
    val fraction = (xPx / widthPx).coerceIn(0f, 1f)
    return (fraction * durationMs).roundToLong()
}
