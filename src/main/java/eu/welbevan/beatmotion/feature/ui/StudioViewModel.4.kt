package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.BeatMotionApplication
import eu.welbevan.beatmotion.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val container: AppContainer = (application as BeatMotionApplication).container
    private val _state = MutableStateFlow(StudioUiState(
        masterVolume = container.settingsRepository.masterVolume,
        autoAudioKey = container.settingsRepository.autoAudioKey,
    ))
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    fun onImagesPicked(uris: List<Uri>, persist: Boolean) {
        if (uris.isEmpty()) return
        if (persist) uris.forEach { container.projectRepository.persistAccess(it) }
        viewModelScope.launch {
            _state.update { it.copy(work = WorkState(str(R.string.work_images_reading))) }
            val (local, failures) = localize(uris, str(R.string.work_images_loading))
            // Clips are keyed by their Uri string, so already imported ones are skipped.
            val existing = _state.value.clips.map { it.id }.toSet()
            val duplicates = local.count { existing.contains(it.toString()) }
            val fresh = local.filterNot { existing.contains(it.toString()) }
            val (loadable, raw) = fresh.partition { container.mediaImport.canMedia3LoadImage(it) }
            val loaded = loadable.mapNotNull { container.videoRepository.loadImage(it) }
            // Whatever is neither loaded, duplicate, failed to localize nor raw counts as skipped.
            val skipped = uris.size - loaded.size - duplicates - failures.size - raw.size
            _state.update { s ->
                s.copy(
                    clips = s.clips + loaded,
                    renderedVideo = null,
                    progress = null,
                    work = null,
                    message = when {
                        failures.isNotEmpty() -> failures.joinToString("\n")
                        skipped > 0 -> str(R.string.msg_images_skipped, skipped)
                        raw.isNotEmpty() -> str(R.string.msg_images_raw, raw.size)
                        else -> null
                    },
                )
            }
        }
    }

    fun onVideosPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(work = WorkState(str(R.string.work_clips_reading))) }
            val (local, failures) = localize(uris, str(R.string.work_clips_loading))
            // Clips are keyed by their Uri string, so already imported ones are skipped.
            val existing = _state.value.clips.map { it.id }.toSet()
            val duplicates = local.count { existing.contains(it.toString()) }
            val fresh = local.filterNot { existing.contains(it.toString()) }
            val loaded = fresh.mapNotNull { container.videoRepository.loadClip(it) }
            val (decodable, rejected) = loaded.partition { it.decodable }
            val skipped = uris.size - loaded.size - duplicates - failures.size
            _state.update { s ->
                val message = if (failures.isNotEmpty() && decodable.size < uris.size) {
                    str(R.string.msg_cloud_incomplete) + failures.joinToString("\n")
                } else if (rejected.isNotEmpty()) {
                    // Names of the rejected clips plus reason and format details of the first one.
                    buildString {
                        append(rejected.joinToString { it.displayName })
                        append(": ")
                        append(rejected.firstOrNull()?.rejectionReason ?: str(R.string.msg_undecodable))
                        rejected.firstOrNull()?.let { clip ->
                            append(" (${clip.mimeType ?: str(R.string.label_unknown)}, ")
                            append("${clip.width}\u00d7${clip.height}")
                            if (clip.frameRate > 0f) append(" bei ${clip.frameRate.toInt()} fps")
                            append(")")
                        }
                        append(".")
                    }
                } else if (skipped > 0) {
                    str(R.string.msg_files_skipped, skipped)
                } else {
                    null
                }
                s.copy(
                    clips = s.clips + decodable,
                    renderedVideo = null,
                    progress = null,
                    work = null,
                    message = message,
                )
            }
        }
    }
}
