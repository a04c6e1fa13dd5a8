package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.model.MediaClip
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.feature.audio.BeatGrid
import eu.welbevan.beatmotion.feature.audio.EnergyProfile
import eu.welbevan.beatmotion.feature.common.RenderStrategy
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.feature.video.ClipAnalysis
import eu.welbevan.beatmotion.feature.video.CutLength
import eu.welbevan.beatmotion.feature.video.CutLimits
import eu.welbevan.beatmotion.feature.video.CutPlan
import eu.welbevan.beatmotion.feature.video.CutPlanEditor
import eu.welbevan.beatmotion.feature.video.CutPlanner
import eu.welbevan.beatmotion.feature.video.Slideshow
import eu.welbevan.beatmotion.feature.video.SlideshowLength
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val container: AppContainer = application.appContainer

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    private var planJob: Job? = null
    private var planRotation: Int = 0

    // ── Assets ────────────────────────────────────────────────────────────────

    fun onSongPicked(uri: Uri) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    work = WorkState(phase = str(R.string.work_song_reading)),
                )
            }
            val reason = str(R.string.work_song_loading)
            val (local, notes) = localize(listOf(uri), reason)
            // Only the first localized file is used. When loading fails, the first note from
            // localize becomes the error message, with a generic text as fallback.
            val song = local.firstOrNull()?.let { container.videoRepository.loadSong(it) }
            if (song == null) {
                _state.update {
                    it.copy(
                        work = null,
                        errorMessage = notes.firstOrNull() ?: str(R.string.msg_audio_unreadable),
                    )
                }
                return@launch
            }
            // Neuer Song: Raster, Energieverlauf, Wellenform und Plan des vorigen Songs verwerfen.
            _state.update {
                it.copy(
                    song = song,
                    beatGrid = null,
                    energy = EnergyProfile.EMPTY,
                    waveform = null,
                    plan = null,
                    work = null,
                )
            }
            // Wellenform nachladen — ein Fehlschlag ist harmlos, die Spur bleibt dann leer.
            val waveform = try {
                container.audioDecoder.extractWaveform(song.uri)
            } catch (e: Throwable) {
                null
            }
            // Nur übernehmen, wenn inzwischen kein anderer Song gewählt wurde.
            _state.update { current ->
                if (current.song?.uri == song.uri) current.copy(waveform = waveform) else current
            }
        }
    }

    /**
     * Plan segments and the render result refer to clips by id, so both are discarded together
     * with the clip and its analysis.
     */
    fun removeClip(clipId: String) {
        _state.update { state ->
            state.copy(
                clips = state.clips.filterNot { it.id == clipId },
                analyses = state.analyses - clipId,
                plan = null,
                renderResult = null,
            )
        }
    }

    // ── Plan & Render ─────────────────────────────────────────────────────────

    fun generatePlan() {
        val current = _state.value
        if (!current.canGeneratePlan) return
        val song = current.song
        // Only the most recent run may write a plan. The previous job is cancelled before the new
        // one starts.
        planJob?.cancel()
        // Ein laufender Planlauf wird durch einen neuen Aufruf abgebrochen.
        planJob = viewModelScope.launch { generatePlanRun(song, current) }
    }

    /**
     * Baut den Plan neu — ohne neue Clips zu analysieren. Ohne Song dient das Bildfolge-Raster
     * als Grundlage, mit Song das Beat-Raster; fehlt dieses, passiert nichts.
     *
     * [rotate]: verschiebt den Anfang der Clip-Reihenfolge und erhöht
     * [StyleSettings.varietySeed], sodass ein anderer Schnitt entsteht. Rendert nicht neu.
     */
    fun regeneratePlan(rotate: Boolean = true) {
        val current = _state.value
        val song = current.song
        // The elvis binds only to the else branch. Without a song the slideshow grid is always
        // built. With a song but no beat grid yet, the method returns without any change.
        val grid = if (song == null) slideshowGrid(current) else current.beatGrid ?: return
        // Checked before the rotation step, so planRotation and varietySeed stay untouched when
        // there is no plan to rebuild.
        if (current.plan == null) return
        if (rotate) {
            planRotation++
            // Vor dem Neubau: buildPlan() liest den Zustand, nicht einen übergebenen Plan.
            _state.update {
                it.copy(
                    style = it.style.copy(varietySeed = it.style.varietySeed + 1),
                )
            }
        }
        // Clips, analyses and strategy come from the snapshot taken at entry. Style, energy and
        // project settings are read fresh inside buildPlan, so the seed increment above takes
        // effect.
        val plan = buildPlan(current.clips, current.analyses, grid, song, current.strategy)
        _state.update { it.copy(plan = plan) }
    }

    /** Zeitraster für eine Bildfolge ohne Song: pro Bild eine feste Dauer. */
    fun slideshowGrid(current: StudioUiState): BeatGrid {
        val settings = current.projectSettings
        val slidePerItemMs = when (settings.slideshowLength) {
            SlideshowLength.PRO_BILD -> settings.slidePerItemMs
            SlideshowLength.GESAMT -> Slideshow.perItemForTotal(
                // Ohne gewählte Ziellänge gilt die Höchstdauer der Strategie.
                settings.targetLength.durationMs ?: current.strategy.maxProjectDurationMs,
                current.clips.size,
            )
        }
        // Total grid length is clip count times per-item duration. For example, 4 images at 2000
        // ms give an 8000 ms grid.
        return Slideshow.gridFor(slidePerItemMs, current.clips.size * slidePerItemMs)
    }

    /**
     * Stellt die Grenzen für den CutPlanner aus den Projekteinstellungen zusammen und lässt ihn
     * den Plan bauen. Ohne Song (Bildfolge) gelten feste Achtel und kein Anschnitt.
     */
    fun buildPlan(
        clips: List<MediaClip>,
        analyses: Map<String, ClipAnalysis>,
        grid: BeatGrid,
        song: SongInfo?,
        strategy: RenderStrategy,
    ): CutPlan {
        if (clips.isEmpty()) return CutPlan.EMPTY
        // Dieselben Clips, aber je nach [planRotation] an anderer Stelle angefangen.
        val offset = planRotation % clips.size
        // Rotates the clip order without dropping any clip. For example, with five clips a–e and
        // planRotation 7, the offset is 2 and the order becomes c, d, e, a, b.
        val materials = (clips.drop(offset) + clips.take(offset)).map { it.toMaterial() }
        val ps = _state.value.projectSettings
        val audioStart = when {
            song == null -> 0L // Bildfolge ohne Song: kein Anschnitt
            // A user-chosen start is moved onto the beat raster. Otherwise cutting starts at the
            // first beat.
            ps.audioStartMs != null -> grid.snapToBeat(ps.audioStartMs)
            else -> grid.firstBeatMs
        }
        val audioEnd = if (song == null) grid.trackDurationMs else song.durationMs
        val effectiveLimit = when {
            // Without a song, the whole slideshow grid is the limit.
            song == null -> audioEnd
            else -> ps.effectiveLimitMs(strategy.maxProjectDurationMs, song.durationMs, audioStart)
        }
        val paceMs = ps.preset?.pace?.targetSegmentMs ?: strategy.targetSegmentMs
        val planShape = when {
            song == null -> listOf(8)
            ps.clipBeats != null -> listOf(CutLength.cadenceEighths(ps.clipBeats))
            else -> ps.preset?.shape ?: CutLimits.DEFAULT_PATTERN
        }
        val imageCadenceEighths =
            ps.imageBeats?.let(CutLength::cadenceEighths) ?: 8
        val style = _state.value.style
        return CutPlanner.plan(
            materials, analyses, grid, audioEnd,
            limits = CutLimits(
                effectiveLimitMs = effectiveLimit,
                targetLengthMs = paceMs,
                shapeCadenceEighths = planShape,
                audioStartMs = if (song == null) null else ps.audioStartMs,
                fixedCadenceEighths = imageCadenceEighths,
                energyAt = if (song == null) EnergyProfile.EMPTY else _state.value.energy,
                // Dynamisches Mischen nur mit Song und ohne fest eingestellte Clip-Länge.
                dynamicMix = song != null && ps.dynamicMix && ps.clipBeats == null,
                energySongMode = song != null && ps.clipBeats != null,
                varietySeed = style.varietySeed,
            ),
        )
    }

    // ── Timeline-Editor ───────────────────────────────────────────────────────

    /** Verschiebt ein Segment um [delta] Positionen. */
    fun moveSegment(index: Int, delta: Int) = editPlan { plan, grid -> CutPlanEditor.move(plan, index, delta, grid) }

    /** Entfernt ein Segment aus dem Plan. */
    fun removeSegment(index: Int) = editPlan { plan, grid -> CutPlanEditor.remove(plan, index, grid) }

    /**
     * Setzt die Länge eines Segments in Achteln. Ohne passendes Segment oder Clip bleibt der
     * Plan unverändert.
     */
    fun setSegmentLength(index: Int, eighths: Int) =
        editPlan { plan, grid ->
            val segment = plan.segments.getOrNull(index) ?: return@editPlan plan
            // Segments point to clips by id. If that clip is no longer in the list, the plan is
            // returned unchanged.
            val clip = _state.value.clips.firstOrNull { it.id == segment.clipId }
                ?: return@editPlan plan
            CutPlanEditor.setLength(
                plan, index, eighths, clip.toMaterial(), _state.value.analyses[clip.id], grid,
            )
        }

    /**
     * Setzt den Startpunkt im Quellclip für ein Segment. Ohne passendes Segment oder Clip bleibt
     * der Plan unverändert.
     */
    fun setSegmentSourceStart(index: Int, startMs: Long) =
        editPlan { plan, grid ->
            val segment = plan.segments.getOrNull(index) ?: return@editPlan plan
            // Same lookup as for the length edit. A segment whose clip has been removed leaves the
            // plan unchanged.
            val material = _state.value.clips.firstOrNull { it.id == segment.clipId }
                ?.toMaterial() ?: return@editPlan plan
            CutPlanEditor.setSourceStart(plan, index, startMs, material, grid)
        }

    /** Setzt den Bildausschnitt eines Segments. */
    fun setSegmentCrop(index: Int, x: Float, y: Float) =
        editPlan { plan, grid -> setSegmentCropEdit(index, x, y, plan, grid) }
}
