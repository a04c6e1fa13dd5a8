/*
 * Sends each notice to WorkService, using the view model's Application as the context.
 */
package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import eu.welbevan.beatmotion.feature.common.WorkService
import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(
    private val model: StudioViewModel
) : FlowCollector<StudioViewModel.Notice?> {
    override suspend fun emit(value: StudioViewModel.Notice?) {
        // A null notice calls hide; anything else calls show with the notice's title, text and
        // progress.
        if (value == null) {
            WorkService.hide(model.getApplication<Application>())
        } else {
            WorkService.show(
                model.getApplication<Application>(),
                value.title,
                value.text,
                value.progress
            )
        }
    }
}
