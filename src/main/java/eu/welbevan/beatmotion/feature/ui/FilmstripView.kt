/*
 * Draws a clip's thumbnails as a strip and lets the user choose where a fixed-length playback
 * window starts. Frames load asynchronously through Filmstrip.frames, and a loading text shows
 * until the list is non-empty. Touch x is turned into a fraction of the strip width, and
 * FilmstripGeometry.startAt maps that fraction to a start time. A tap commits at once, while a
 * drag only updates the local dragFraction, which overrides windowStartMs for drawing until
 * release commits it through onWindowStartChange. Drawing centre-crops each bitmap into equal
 * cells, then drawWindow dims everything outside the window and outlines it.
 */
package eu.welbevan.beatmotion.feature.ui

import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.video.Filmstrip
import eu.welbevan.beatmotion.feature.video.FilmstripGeometry

/**
 * Filmstrip of thumbnails for one clip, with the playback window marked out.
 * Tapping or dragging on the strip moves the window start; the geometry comes
 * from [FilmstripGeometry].
 */
@Composable
fun FilmstripView(
    clipId: String,
    uri: Uri,
    clipDurationMs: Long,
    windowStartMs: Long,
    windowDurationMs: Long,
    onWindowStartChange: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The producer restarts only when clipId changes, so a new uri or clipDurationMs under the
    // same clipId keeps the frames already loaded.
    val frames by produceState<List<Filmstrip.Frame>>(
        initialValue = emptyList(),
        key1 = clipId,
    ) { value = Filmstrip.frames(context, clipId, uri, clipDurationMs) }

    // Colours are read here because the Canvas draw lambda is not a composable context and cannot
    // read MaterialTheme.
    val track = MaterialTheme.colorScheme.onSurfaceVariant
    val accent = MaterialTheme.colorScheme.primary
    val panel = MaterialTheme.colorScheme.surface

    // Drag position in [0,1] of the strip; null means "show the applied window".
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // While dragging, the start is recomputed from the live fraction on every recomposition, so
    // the outline follows the finger before anything is committed.
    val effectiveStart = dragFraction
        ?.let { FilmstripGeometry.startAt(it, windowDurationMs, clipDurationMs) }
        ?: windowStartMs

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(StripHeight)
            .clip(RoundedCornerShape(6.dp))
            .background(panel),
        contentAlignment = Alignment.Center,
    ) {
        // If Filmstrip.frames yields an empty list, the strip stays on the loading text and never
        // accepts input.
        if (frames.isEmpty()) {
            // Loading placeholder until the frames arrive.
            Text(
                text = stringResource(R.string.filmstrip_loading),
                color = track,
                style = MaterialTheme.typography.bodySmall,
            )
        } else Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(clipDurationMs, windowDurationMs) {
                    // A tap moves the window start to the tapped position.
                    detectTapGestures { tap ->
                        onWindowStartChange(
                            FilmstripGeometry.startAt(tap.x / size.width, windowDurationMs, clipDurationMs),
                        )
                    }
                }
                .pointerInput(clipDurationMs, windowDurationMs) {
                    // Both gesture blocks are keyed on the two durations, so the handlers restart
                    // rather than map positions with stale lengths.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            dragFraction?.let {
                                // This uses the last fraction set by onHorizontalDrag. If no move
                                // event arrived, dragFraction is null and nothing is committed.
                                onWindowStartChange(FilmstripGeometry.startAt(it, windowDurationMs, clipDurationMs))
                            }
                            dragFraction = null
                        },
                        onDragCancel = { dragFraction = null },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            // Shown live; committed only on release.
                            dragFraction = (change.position.x / size.width).coerceIn(0f, 1f)
                        },
                    )
                },
        ) {
            // For example, a 300 px wide strip with 5 frames gives cells of 60 px, and a 150 px
            // height gives cellAspect 0.4.
            val cell = size.width / frames.size
            // Each thumbnail is centre-cropped to the cell's aspect ratio instead of stretched.
            val cellAspect = cell / size.height
            // A frame whose bitmap is null is skipped, so its cell shows the panel background.
            frames.forEachIndexed { i, frame ->
                val bitmap = frame.bitmap ?: return@forEachIndexed
                // Cell edges share their endpoints so the pixels cannot drift apart.
                val left = (i * cell).toInt()
                // With cell 33.3, frame 0 spans 0 to 33 and frame 1 spans 33 to 66. Each right
                // edge is computed exactly like the next left edge, so no gap or overlap appears.
                val right = ((i + 1) * cell).toInt()
                drawImage(
                    image = bitmap.asImageBitmap(),
                    srcOffset = bitmap.srcOffsetFor(cellAspect),
                    srcSize = bitmap.srcSizeFor(cellAspect),
                    dstOffset = IntOffset(left, 0),
                    dstSize = IntSize(right - left, size.height.toInt()),
                )
            }
            // Dim outside the window and outline it.
            drawWindow(
                startFraction = FilmstripGeometry.startFraction(effectiveStart, clipDurationMs),
                widthFraction = FilmstripGeometry.widthFraction(windowDurationMs, clipDurationMs),
                accent = accent,
            )
        }
    }
}

/**
 * The largest centre crop of this bitmap with the target [aspect].
 */
private fun Bitmap.srcSizeFor(aspect: Float): IntSize {
    // For a 1920x1080 bitmap (aspect 1.78) and target 0.4, the bitmap is wider, so the crop is
    // 432x1080. The value coerceAtLeast(1) keeps the crop from collapsing to zero pixels.
    val bitmapAspect = width.toFloat() / height
    return if (bitmapAspect > aspect) IntSize((height * aspect).toInt().coerceAtLeast(1), height)
    else IntSize(width, (width / aspect).toInt().coerceAtLeast(1))
}

/**
 * Calling srcSizeFor again keeps size and offset consistent. The 1920x1080 example gives offset
 * (744, 0).
 */
private fun Bitmap.srcOffsetFor(aspect: Float): IntOffset {
    val size = srcSizeFor(aspect)
    return IntOffset((width - size.width) / 2, (height - size.height) / 2)
}

/**
 * For a 300 px strip with start 0.9 and width 0.2, left is 270 and right is 330, clamped to 300,
 * so only the left side is dimmed.
 */
private fun DrawScope.drawWindow(startFraction: Float, widthFraction: Float, accent: Color) {
    val left = size.width * startFraction
    // MinWindowPx keeps a very short window visible as at least a sliver of outline.
    val right = left + (size.width * widthFraction).coerceAtLeast(MinWindowPx)
    val rightClamped = right.coerceAtMost(size.width)
    val dim = Color.Black.copy(alpha = 0.55f)
    // Each dim rectangle is drawn only when it would have non-zero width.
    if (left > 0f) drawRect(dim, size = Size(left, size.height))
    if (rightClamped < size.width) drawRect(
        dim, topLeft = Offset(rightClamped, 0f), size = Size(size.width - rightClamped, size.height),
    )
    drawRect(
        accent, topLeft = Offset(left, 0f),
        size = Size(rightClamped - left, size.height), style = Stroke(width = 3f),
    )
}

private val StripHeight = 56.dp
/**
 * This is in raw pixels, not dp, so its visible size varies with screen density.
 */
private const val MinWindowPx = 6f
