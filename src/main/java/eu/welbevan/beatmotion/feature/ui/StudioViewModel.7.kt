package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.repository.ProjectEntry
import eu.welbevan.beatmotion.feature.common.ExportPreset
import eu.welbevan.beatmotion.feature.common.ExportPresets
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.common.Resolution
import eu.welbevan.beatmotion.feature.common.VideoFormat
import eu.welbevan.beatmotion.feature.effects.StylePreset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val container = AppContainer.get()

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state

    fun loadProject(entry: ProjectEntry) {
        val project = entry.project
        viewModelScope.launch {
            // Clears the old plan and render before the loading awaits, so stale output is never
            // shown for the new project.
            _state.update { it.copy(
                plan = null, render = null,
                work = WorkState(message = str(R.string.work_project_loading))
            ) }

            val clips = project.clipUris.mapNotNull { container.videoRepository.loadClip(Uri.parse(it)) }
            // URIs that no longer load are skipped, and their count drives the loaded message. For
            // example, 5 stored URIs with 3 loaded gives 2.
            val droppedClips = project.clipUris.size - clips.size
            val song = container.videoRepository.loadSong(Uri.parse(project.songUri))

            val introOutroUris = listOfNotNull(
                project.settings.intro.videoUri, project.settings.intro.audioUri,
                project.settings.outro.videoUri, project.settings.outro.audioUri
            ).distinct()
            val introOutroRefs = introOutroUris.mapNotNull { uri ->
                loadRef(Uri.parse(uri))?.let { uri to it }
            }.toMap()

            _state.update {
                it.copy(
                    work = null,
                    clips = clips,
                    song = song,
                    images = emptyMap(),
                    mediaRefs = introOutroRefs,
                    style = project.style,
                    projectSettings = project.settings,
                    exportPreset = null,
                    message = when {
                        // A missing song is reported ahead of missing clips, so only one message
                        // is shown.
                        song == null -> str(R.string.msg_song_gone)
                        droppedClips > 0 -> str(R.string.msg_clips_gone, droppedClips)
                        else -> str(R.string.msg_project_loaded)
                    }
                )
            }
        }
    }

    /**
     * Returns null while the profile has no codecs, so ensureExportPreset can leave exportPreset
     * null.
     */
    internal fun defaultPreset(state: StudioUiState): ExportPreset? {
        val codecs = state.profile?.codecs ?: return null
        return ExportPresets.default(
            strategy = state.strategy,
            codecs = codecs,
            aspect = state.outputAspect,
            sourceShortSide = state.sourceShortSide,
            fill = state.projectSettings.fillMode
        )
    }

    fun ensureExportPreset() {
        _state.update { st ->
            val preset = st.exportPreset
            // An existing preset keeps its resolution and format, but its aspect and fill mode are
            // resynced from the current state, since these may have changed while it was stored.
            if (preset == null) st.copy(exportPreset = defaultPreset(st))
            else st.copy(exportPreset = preset.copy(
                outputAspect = st.outputAspect, fillMode = st.projectSettings.fillMode
            ))
        }
    }

    /** Changes the output aspect in the project settings and in the current export preset. */
    fun setOutputAspect(aspect: OutputAspect) {
        _state.update { st ->
            val settings = st.projectSettings.copy(outputAspect = aspect)
            st.copy(
                projectSettings = settings,
                exportPreset = st.exportPreset?.copy(outputAspect = aspect)
            )
        }
    }

    fun applyPreset(preset: StylePreset) {
        _state.update { st ->
            st.copy(
                style = preset.applyTo(st.style),
                projectSettings = st.projectSettings.copy(stylePreset = preset),
                exportPreset = null
            )
        }
        // Reads the state after the update, so the regenerated plan sees the new style. A plan is
        // only rebuilt if one already exists.
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setDynamicMix(enabled: Boolean) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(dynamicMix = enabled)) }
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setClipBeats(beats: Int?) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(clipBeats = beats)) }
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setImageBeats(beats: Int?) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(imageBeats = beats)) }
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setFillMode(mode: FillMode) {
        _state.update { st ->
            st.copy(
                projectSettings = st.projectSettings.copy(fillMode = mode),
                exportPreset = st.exportPreset?.copy(fillMode = mode)
            )
        }
    }

    /** Applies the resolution to the current export preset, if there is one. */
    fun setExportResolution(resolution: Resolution) {
        // Without a preset, the state is returned unchanged.
        _state.update { st -> st.exportPreset?.let { st.copy(exportPreset = ExportPresets.withResolution(it, resolution)) } ?: st }
    }

    fun setExportFormat(format: VideoFormat) {
        _state.update { it.copy(exportPreset = it.exportPreset?.copy(format = format)) }
    }

}
