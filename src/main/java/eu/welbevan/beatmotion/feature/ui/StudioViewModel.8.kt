package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.repository.ImportResult
import eu.welbevan.beatmotion.feature.common.WorkService
import eu.welbevan.beatmotion.feature.video.ExportFingerprint
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * ViewModel für den Studio-Flow.
 */
class StudioViewModel(app: Application) : AndroidViewModel(app) {

    private var exportJob: Job? = null

    private val container = AppContainer.from(app)

    private val _state = MutableStateFlow(StudioUiState())

    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    /**
     * Startet einen neuen Export der aktuellen Timeline. Der Ablauf (Cloud-Clips
     * laden → exportieren) läuft im App-Scope, nicht in [viewModelScope]. Bei
     * Fehlschlag wird die Fehlermeldung in den Export-State geschrieben.
     */
    fun startExport() {
        // Snapshot taken once; the launched job works only from this copy, so later state edits
        // don't change a running export.
        val s = _state.value
        val plan = s.plan ?: return
        if (plan.isEmpty) return
        val song = s.song
        val preset = s.exportPreset ?: return

        val bookends = s.bookends
        val clipUris = s.clips.associate { it.id to it.uri.toString() }
        // Without a song, the fixed key "diashow" stands in, so slideshow exports still get a
        // stable fingerprint.
        val listUri = song?.uri?.toString() ?: "diashow"
        // Fingerabdruck vor dem Start berechnen.
        val fingerprint = ExportFingerprint.of(plan, clipUris, listUri, s.effectiveStyle,
            preset, bookends, s.projectSettings.slideshowClipAudio)
        // Only one export runs at a time; a new start cancels the previous job. It runs in the app
        // scope, so it outlives this ViewModel.
        exportJob?.cancel()
        exportJob = container.appScope.launch {
            // Gleicher Fingerabdruck schon exportiert → vorhandenes Ergebnis anbieten
            // statt neu zu kodieren.
            container.exportManager.cachedOutcome(fingerprint)?.let { cached ->
                _state.update { it.copy(export = ExportUiState.Done(cached),
                    exportNotice = str(R.string.msg_export_reused)) }
                return@launch
            }
            // Nur als Cloud-Dateien erkannte Clips werden lokal geladen,
            // lokale bleiben unangetastet.
            val clipRefs = s.clipRefs
            val remote = clipRefs.filter { container.mediaImport.isRemote(it.value.uri) }
            // Starts as a copy of all refs; only the remote entries are swapped for their local
            // URIs.
            val work = clipRefs.toMutableMap()
            if (remote.isNotEmpty()) {
                _state.update { it.copy(work = WorkState(
                    str(R.string.work_cloud_download))) }
                for ((id, ref) in remote) {
                    when (val r = container.mediaImport.importIfRemote(ref.uri)) {
                        is ImportResult.Ready ->
                            work[id] = ref.copy(uri = r.uri)
                        is ImportResult.Failed -> {
                            _state.update { it.copy(work = null, export = ExportUiState.Failed(
                                str(R.string.msg_cloud_export_blocked, r.displayName))) }
                            // The first failed download aborts the whole export before any
                            // encoding starts.
                            return@launch
                        }
                    }
                }
                _state.update { it.copy(work = null) }
            }

            // Progress is reset to zero before encoding, replacing any earlier Done or Failed
            // state.
            _state.update { it.copy(export = ExportUiState.Running(0f)) }
            try {
                val outcome = container.exportManager.export(
                    plan = plan,
                    clipRefs = work,
                    song = song,
                    preset = preset,
                    style = s.effectiveStyle,
                    bookends = bookends,
                    clipAudio = s.projectSettings.slideshowClipAudio,
                    onProgress = { p -> _state.update { it.copy(export = ExportUiState.Running(p)) } },
                    // Rückfall auf eine andere Voreinstellung übernehmen und melden.
                    onFallback = { used -> _state.update { it.copy(
                        exportPreset = used,
                        exportNotice = str(R.string.msg_encoder_fallback,
                            used.resolution.label, used.format.label),
                    ) } },
                )
                // Ergebnis unter dem Fingerabdruck merken.
                container.exportManager.rememberOutcome(fingerprint, outcome)
                _state.update { it.copy(export = ExportUiState.Done(outcome)) }
                // Importierte Cloud-Quellen nach Erfolg wieder freigeben.
                releaseImports()
            } catch (e: CancellationException) {
                // Abgebrochen: Export-Status zurücksetzen.
                _state.update { it.copy(export = null) }
                // Must be rethrown so the coroutine ends as cancelled. This catch must stay above
                // the Throwable catch, or a cancel would show up as a failure.
                throw e
            } catch (e: Throwable) {
                Log.w("StudioViewModel", "Export gescheitert", e)
                // Die ganze Ursachenkette als Meldung, bei leerem Text die Standardmeldung.
                val detail = generateSequence(e) { it.cause }.toList()
                    .joinToString(" ← ") { "${it.javaClass.simpleName}: ${it.message}" }
                _state.update { it.copy(export = ExportUiState.Failed(
                    detail.ifBlank { str(R.string.msg_export_failed) })) }
            } finally {
                // This runs after success, failure and cancellation alike.
                WorkService.hide(getApplication())
            }
        }
    }

}
