package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.common.PerfSnapshot
import eu.welbevan.beatmotion.feature.common.PerformanceMonitor
import java.util.Locale

/**
 * The debug overlay: frame rate against the preview's target, RAM, free storage and the running
 * task, from a [PerformanceMonitor] that measures only while this is shown. It handles no input,
 * so touches reach the screen below.
 */
@Composable
internal fun DebugOverlay(targetFps: Int, activeTask: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val monitor = remember { PerformanceMonitor(context.applicationContext) }
    val scope = rememberCoroutineScope()
    DisposableEffect(monitor, targetFps) {
        monitor.start(scope, targetFps)
        onDispose { monitor.stop() }
    }
    // Without work the monitor shows its idle text again.
    LaunchedEffect(activeTask) { monitor.setActiveTask(activeTask ?: PerfSnapshot().activeTask) }
    val snapshot by monitor.snapshot.collectAsState()
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        val style = MaterialTheme.typography.labelSmall
        Text(stringResource(R.string.debug_preview_fps, snapshot.fps, snapshot.targetFps), color = Color.White, style = style)
        Text(stringResource(R.string.debug_ram, snapshot.usedRamMb, snapshot.totalRamMb), color = Color.White, style = style)
        Text(
            stringResource(R.string.debug_storage, "%.1f".format(Locale.getDefault(), snapshot.freeStorageGb)),
            color = Color.White,
            style = style,
        )
        Text(stringResource(R.string.debug_task, snapshot.activeTask), color = Color.White, style = style)
    }
}
