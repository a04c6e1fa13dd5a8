package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.welbevan.beatmotion.data.model.MediaClip

// Content of one clip entry in the dashboard's lazy list.
class ClipItemContent(
    private val items: List<MediaClip>,
    private val actions: DashboardActions,
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val clip = items[i]
        // Removal passes the clip's id rather than index i, so it names the clip even if positions
        // shift.
        ClipThumbnail(clip = clip, onRemove = { actions.onRemoveClip(clip.id) })
    }
}
