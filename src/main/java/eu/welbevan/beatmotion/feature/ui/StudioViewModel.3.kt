package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.BeatMotionApp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.repository.ImportResult
import eu.welbevan.beatmotion.feature.video.MediaRef
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException when the application is not BeatMotionApp.
     */
    private val container = (application as BeatMotionApp).container
    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state

    fun setBookendVideo(uri: Uri, isIntro: Boolean) {
        // Access is persisted before the load starts, even if the load later fails.
        container.projectRepository.persistAccess(uri)
        viewModelScope.launch {
            val ref = loadRef(uri)
            // An unreadable uri only sets loadError; the project settings stay unchanged.
            if (ref == null) {
                _state.update {
                    it.copy(loadError = str(R.string.msg_bookend_unreadable))
                }
                return@launch
            }
            _state.update { s ->
                val settings = s.projectSettings
                val cur = if (isIntro) settings.intro else settings.outro
                val updated = cur.copy(uri = uri.toString())
                s.copy(
                    projectSettings = if (isIntro) settings.copy(intro = updated) else settings.copy(outro = updated),
                    bookendMedia = s.bookendMedia + (uri.toString() to ref),
                )
            }
        }
    }

    fun setBookendAudio(uri: Uri?, isIntro: Boolean) {
        // Clearing needs no load and no persisted access.
        if (uri == null) {
            if (isIntro) updateIntro { it.copy(audioUri = null) }
            else updateOutro { it.copy(audioUri = null) }
            return
        }
        container.projectRepository.persistAccess(uri)
        viewModelScope.launch {
            // loadRef tries video and image before audio, so a video or an image is accepted here
            // as well.
            val ref = loadRef(uri)
            if (ref == null) {
                _state.update {
                    it.copy(loadError = str(R.string.msg_bookend_unreadable))
                }
                return@launch
            }
            _state.update { s ->
                val settings = s.projectSettings
                val cur = if (isIntro) settings.intro else settings.outro
                val updated = cur.copy(audioUri = uri.toString())
                s.copy(
                    projectSettings = if (isIntro) settings.copy(intro = updated) else settings.copy(outro = updated),
                    bookendMedia = s.bookendMedia + (uri.toString() to ref),
                )
            }
        }
    }

    // Tries the uri as a video clip, then as an image, then as audio.
    private suspend fun loadRef(uri: Uri): MediaRef? {
        val clip = container.videoRepository.loadClip(uri)
        if (clip != null) return clip.toRef()
        val img = container.videoRepository.loadImage(uri)
        if (img != null) return img.toRef()
        val audio = container.videoRepository.loadSong(uri) ?: return null
        return MediaRef(uri = uri, isImage = false, durationMs = audio.durationMs)
    }

    /** Persists access to the picked documents, then adds them as videos. */
    fun onVideoDocumentsPicked(uris: List<Uri>) {
        uris.forEach { container.projectRepository.persistAccess(it) }
        onVideosPicked(uris)
    }

    /** Persists access to the picked document, then uses it as the song. */
    fun onSongDocumentPicked(uri: Uri) {
        container.projectRepository.persistAccess(uri)
        onSongPicked(uri)
    }

    /**
     * Imports remote uris one by one, reporting download progress and the file
     * counter (n of N) in the work state; local uris pass through unchanged.
     * A failed import keeps its original uri and adds its reason to the returned
     * failure list.
     */
    private suspend fun localize(
        uris: List<Uri>,
        title: String,
    ): Pair<List<Uri>, List<String>> {
        // With no remote uri, return the input as is so the work state is never touched.
        if (uris.none { container.mediaImport.isRemote(it) }) return uris to emptyList()
        val failures = mutableListOf<String>()
        // Every uri yields exactly one entry, so the result keeps the input's length and order.
        val out = uris.mapIndexedNotNull { i, uri ->
            if (!container.mediaImport.isRemote(uri)) return@mapIndexedNotNull uri
            // Progress is written only while a remote uri is imported; local uris add nothing to
            // the work state.
            when (
                val r = container.mediaImport.importIfRemote(uri) { done, total ->
                    _state.update { s ->
                        s.copy(
                            work = WorkState(
                                title = title,
                                fraction = if (total > 0) done.toFloat() / total else null,
                                activeLabel = str(R.string.work_cloud_download),
                                counter = str(R.string.work_counter_of, i + 1, uris.size),
                            ),
                        )
                    }
                }
            ) {
                is ImportResult.Ready -> r.uri
                is ImportResult.Failed -> {
                    failures += "${r.displayName}: ${r.reason}"
                    // Keeping the original uri preserves the position; the reason goes to the
                    // failure list.
                    uri
                }
            }
        }
        return out to failures
    }
}
