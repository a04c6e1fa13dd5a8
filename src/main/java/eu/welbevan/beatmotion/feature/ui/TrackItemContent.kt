package eu.welbevan.beatmotion.feature.ui

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eu.welbevan.beatmotion.data.repository.LibraryTrack

/**
 * Item content of the track list: one TrackRow per track, with a click handler
 * remembered per (onTrackChosen, track).
 */
internal class TrackItemContent(
    private val items: List<LibraryTrack>,
    private val onTrackChosen: (Uri) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Keyed on both values, so the handler is rebuilt only when the callback or this row's
        // track changes. Otherwise the same instance survives recomposition.
        val onClick = remember(onTrackChosen, track) { TrackChosenAction(onTrackChosen, track) }
        TrackRow(track, onClick)
    }
}
