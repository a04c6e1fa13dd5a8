package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.BeatMotionApp
import eu.welbevan.beatmotion.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private data class Notice(val title: String, val text: String?, val progress: Float?)

    private val container: AppContainer = (application as BeatMotionApp).container

    private val _state = MutableStateFlow(StudioUiState())
    private var exportJob: Job? = null
    val state: StateFlow<StudioUiState> = _state

    /** Two notices match when title and text are equal and progress agrees to the whole percent. */
    private fun Notice?.sameEnoughAs(other: Notice?): Boolean {
        // Truncates rather than rounds, so 0.504 and 0.509 both give 50 and count as the same
        // notice.
        fun Float?.percent(): Int? = this?.let { (it * 100f).toInt() }
        // Two nulls match; a null and a non-null notice never do.
        if (this == null || other == null) return this == null && other == null
        return title == other.title &&
            text == other.text &&
            progress.percent() == other.progress.percent()
    }

    /** Recompute how much storage the app's cached imports occupy. */
    fun refreshImportUsage() {
        viewModelScope.launch {
            val used = container.mediaImport.usedBytes()
            _state.update { it.copy(usedBytes = used) }
        }
    }

    /**
     * Release cached source copies that neither the current clips and song nor any
     * saved project reference, then refresh the storage usage.
     */
    fun releaseImports() {
        // Launched in appScope rather than viewModelScope, so clearing this view model does not
        // cancel a cleanup already under way.
        container.appScope.launch {
            val s = _state.value
            val inUse = buildSet {
                // Uses the state as it was at launch; paths are compared as URI strings.
                s.clips.forEach { add(it.uri.toString()) }
                s.song?.let { add(it.uri.toString()) }
                addAll(container.projectRepository.referencedUris())
            }
            val freed = container.mediaImport.cleanup(inUse)
            val used = container.mediaImport.usedBytes()
            // Whole MiB by integer division: 3,500,000 bytes freed reads as 3. When nothing is
            // freed, the previous message stays.
            _state.update {
                it.copy(
                    usedBytes = used,
                    message = if (freed > 0) str(R.string.msg_cache_freed, freed / 1_048_576) else it.message,
                )
            }
        }
    }

    fun cancelExport() {
        exportJob?.cancel()
        exportJob = null
        _state.update { it.copy(exportState = null) }
    }

    /** Reset a finished or failed export back to a clean state. */
    fun clearExportState() {
        _state.update { it.copy(exportState = null) }
    }

    /** Copy the finished export to the chosen target and report the result. */
    fun saveExportCopy(target: Uri) {
        // Does nothing unless the export has reached Done.
        val done = _state.value.exportState as? ExportUiState.Done ?: return
        viewModelScope.launch {
            val ok = container.exportManager.copyTo(done.outcome.uri, target)
            _state.update {
                it.copy(
                    message = if (ok) str(R.string.msg_copy_saved) else str(R.string.msg_copy_failed)
                )
            }
        }
    }

}
