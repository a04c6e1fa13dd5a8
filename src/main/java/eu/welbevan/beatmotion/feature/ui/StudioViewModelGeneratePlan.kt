package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.model.SongInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun StudioViewModel.generatePlan(song: SongInfo?, current: StudioUiState) {
    runCatching {
        // The elvis belongs to the else branch, so detection runs only for a song with no cached
        // beat grid, where song is non-null.
        val grid = if (song == null) slideshowGrid(current) else current.beatGrid
            ?: run {
                val startedAt = System.currentTimeMillis()
                _state.update {
                    it.copy(
                        work = WorkState(
                            label = str(R.string.work_song_analysis),
                            detail = song.displayName,
                            metrics = str(R.string.work_song_parameters, str(current.strategy.onsetAlgorithm.labelRes)),
                            startedAtMillis = startedAt
                        )
                    )
                }
                // Stage updates only change an existing work entry, and the result is stored so
                // later runs reuse the grid.
                container.bpmDetector.detect(song.uri, current.strategy) { stage ->
                    _state.update { latest -> latest.copy(work = latest.work?.copy(counter = stage)) }
                }.also { analysis -> _state.update { it.copy(beatGrid = analysis.grid, songEnergy = analysis.energy) } }
                    .grid
            }
        // Only clips without a stored analysis are analyzed, and the merged map is published only
        // after the plan is built.
        val missing = current.clips.filterNot { current.analyses.containsKey(it.id) }
        val analyses = current.analyses.toMutableMap()
        if (missing.isNotEmpty()) {
            val startedAt = System.currentTimeMillis()
            // Each report rebuilds work from the latest state with up to three active clip names
            // and the clip in progress as completedClips + 1, so 2 done of 5 shows 3.
            analyses += container.videoAnalyzer(current.strategy).analyze(missing) { progress ->
                _state.update { latest ->
                    latest.copy(
                        work = WorkState(
                            label = str(R.string.work_videos_analysis),
                            progress = progress.fraction,
                            detail = progress.activeClips.take(3).joinToString(" · ").ifEmpty {
                                "wird vorbereitet"
                            },
                            counter = str(
                                R.string.work_clip_counter,
                                progress.completedClips + 1,
                                progress.totalClips,
                                progress.framesDone,
                                progress.framesTotal
                            ),
                            metrics = str(
                                R.string.work_analysis_params,
                                current.strategy.analysisStrideMs,
                                progress.concurrency
                            ),
                            startedAtMillis = startedAt
                        )
                    )
                }
            }
        }
        _state.update {
            it.copy(
                work = WorkState(
                    label = str(R.string.work_cut_label),
                    detail = str(R.string.work_cut_detail),
                    counter = current.beatGrid?.let { grid ->
                        str(R.string.work_bpm_counter, grid.bpm.toInt())
                    }
                )
            )
        }
        val plan = buildPlan(current.clips, analyses, grid, song, current.strategy)
        _state.update {
            // An export preset already chosen is kept, and clearing work hides the progress
            // notice.
            it.copy(
                analyses = analyses,
                plan = plan,
                exportPreset = it.exportPreset ?: defaultPreset(it),
                work = null,
                shortMaterialNotice = plan.isNotEmpty(),
                notice = if (plan.isEmpty()) str(R.string.msg_material_short) else null
            )
        }
    }.onFailure { throwable ->
        // Cancellation must reach the calling coroutine instead of being reported.
        if (throwable is CancellationException) throw throwable
        // Any other failure clears work and shows its message, or a generic one when it has none.
        _state.update {
            it.copy(work = null, notice = throwable.message ?: str(R.string.msg_analysis_failed))
        }
    }
}
