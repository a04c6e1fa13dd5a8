/*
 * Models an export as running with a progress value, finished with an outcome, or failed with a
 * message.
 */
package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.feature.video.ExportOutcome

sealed interface ExportUiState {
    data class Running(val progress: Float) : ExportUiState

    data class Done(val outcome: ExportOutcome) : ExportUiState

    data class Failed(val message: String) : ExportUiState
}
