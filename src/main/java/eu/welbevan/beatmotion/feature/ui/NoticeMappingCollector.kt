/*
 * Maps each studio UI state to a notice, or to null when nothing is running, and passes it on to
 * the wrapped collector.
 */
package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.R
import kotlinx.coroutines.flow.FlowCollector

internal class NoticeMappingCollector(
    private val collector: FlowCollector<StudioViewModel.Notice?>,
    private val model: StudioViewModel
) : FlowCollector<StudioUiState> {
    override suspend fun emit(value: StudioUiState) {
        val exportRunning = value.exportState as? ExportUiState.Running
        val notice = when {
            // An export that is running takes priority over any other work. For example, progress
            // 0.425 gives 42.5, and toInt cuts it to "42 %".
            exportRunning != null -> StudioViewModel.Notice(
                model.str(R.string.work_exporting),
                "${(exportRunning.progress * 100f).toInt()} %",
                exportRunning.progress
            )

            value.work != null -> StudioViewModel.Notice(
                value.work.label,
                value.work.counter ?: value.work.detail,
                value.work.progress
            )

            else -> null
        }
        collector.emit(notice)
    }
}
