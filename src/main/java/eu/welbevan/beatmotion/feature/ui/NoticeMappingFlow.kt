/*
 * Wraps a flow of studio states as a flow of notices.
 */
package eu.welbevan.beatmotion.feature.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NoticeMappingFlow(
    private val flow: Flow<StudioUiState>,
    private val model: StudioViewModel
) : Flow<StudioViewModel.Notice?> {
    override suspend fun collect(collector: FlowCollector<StudioViewModel.Notice?>) {
        // Each collect call starts its own upstream collection with a new mapping collector.
        flow.collect(NoticeMappingCollector(collector, model))
    }
}
