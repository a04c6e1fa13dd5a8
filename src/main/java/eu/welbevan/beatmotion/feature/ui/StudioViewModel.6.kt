package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.BeatMotionApp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.repository.SavedProject
import eu.welbevan.beatmotion.feature.audio.BeatGrid
import eu.welbevan.beatmotion.feature.video.CutPlan
import eu.welbevan.beatmotion.feature.video.CutPlanEditor
import eu.welbevan.beatmotion.feature.video.KenBurnsMove
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Requires the application to be a BeatMotionApp, or the cast throws.
     */
    private val container: AppContainer = (application as BeatMotionApp).container

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    private fun setSegmentCropEdit(index: Int, offsetX: Float, offsetY: Float, plan: CutPlan, grid: BeatGrid) =
        CutPlanEditor.setCropOffset(plan, index, offsetX, offsetY)

    fun setSegmentKenBurns(index: Int, move: KenBurnsMove) {
        _state.update { s -> s.plan?.let { s.copy(plan = CutPlanEditor.setKenBurns(it, index, move)) } ?: s }
    }

    fun replaceSegmentClip(index: Int, clipId: String) {
        editPlan { plan, grid ->
            val clip = _state.value.clips.firstOrNull { it.id == clipId } ?: return@editPlan plan
            CutPlanEditor.replaceClip(plan, index, clip.toMaterial(), _state.value.analyses[clipId], grid)
        }
    }

    /**
     * Edits run only when both a plan and a beat grid exist; otherwise the call does nothing.
     */
    private fun editPlan(block: (CutPlan, BeatGrid) -> CutPlan) {
        val s = _state.value
        val plan = s.plan ?: return
        val grid = s.beatGrid ?: return
        val newPlan = block(plan, grid)
        // Returning the same plan instance means "no change", so the state is left untouched and
        // nothing is emitted.
        if (newPlan !== plan) _state.update { it.copy(plan = newPlan) }
    }

    // --- Projekte --------------------------------------------------------------------------

    fun refreshProjects() {
        viewModelScope.launch { _state.update { it.copy(projects = container.projectRepository.list()) } }
    }

    fun saveProject(name: String) {
        val s = _state.value
        // Without a song nothing is saved. The state is read before launching, so the project
        // reflects the moment of the call.
        val song = s.song ?: return
        viewModelScope.launch {
            // A song without a URI is stored under the "diashow" reference.
            container.projectRepository.save(
                SavedProject(
                    id = "p_${System.currentTimeMillis()}",
                    name = name.ifBlank { str(R.string.project_default_name) },
                    createdAtEpochMillis = System.currentTimeMillis(),
                    clipUris = s.clips.map { it.uri.toString() },
                    songRef = song.uri?.toString() ?: "diashow",
                    settings = s.projectSettings,
                    style = s.style,
                ),
            )
            // The list is reloaded after saving so it matches the repository.
            _state.update { it.copy(projects = container.projectRepository.list(),
                exportMessage = str(R.string.msg_project_saved)) }
        }
    }

    fun deleteProject(id: String) {
        viewModelScope.launch {
            container.projectRepository.delete(id)
            _state.update { it.copy(projects = container.projectRepository.list()) }
        }
    }

}
