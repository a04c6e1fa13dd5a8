/*
 * Holds all screen state in one immutable StudioUiState inside a MutableStateFlow, and every
 * action replaces it through update and copy, so the UI only ever observes snapshots. Startup
 * reads the cached device profile and settings and resolves the render strategy from them. Picked
 * media is first localized, meaning remote uris are imported, then loaded into clips or the song.
 * generatePlan detects beats and analyzes unanalyzed clips before buildPlan produces a CutPlan,
 * and regeneratePlan and the timeline edits reuse buildPlan or CutPlanEditor on that plan.
 * startExport reuses a cached result for an identical fingerprint or imports remote clips and
 * renders in the application scope, and planJob and exportJob let a new request or the
 * notification's Cancel stop the running work.
 */
package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.BeatMotionApplication
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.model.BookendSettings
import eu.welbevan.beatmotion.data.model.MediaClip
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.data.model.TargetLength
import eu.welbevan.beatmotion.data.repository.ImportResult
import eu.welbevan.beatmotion.data.repository.ProjectEntry
import eu.welbevan.beatmotion.data.repository.SavedProject
import eu.welbevan.beatmotion.feature.audio.BeatGrid
import eu.welbevan.beatmotion.feature.audio.EnergyProfile
import eu.welbevan.beatmotion.feature.common.ExportPreset
import eu.welbevan.beatmotion.feature.common.ExportPresets
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.common.RenderStrategies
import eu.welbevan.beatmotion.feature.common.RenderStrategy
import eu.welbevan.beatmotion.feature.common.Resolution
import eu.welbevan.beatmotion.feature.common.SettingsOverrides
import eu.welbevan.beatmotion.feature.common.VideoFormat
import eu.welbevan.beatmotion.feature.common.WorkService
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.ImageOverlaySpec
import eu.welbevan.beatmotion.feature.effects.KenBurnsStyle
import eu.welbevan.beatmotion.feature.effects.OverlaySpec
import eu.welbevan.beatmotion.feature.effects.StylePreset
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.feature.effects.TextOverlaySpec
import eu.welbevan.beatmotion.feature.effects.TransitionStyle
import eu.welbevan.beatmotion.feature.effects.VisualEffect
import eu.welbevan.beatmotion.feature.video.ClipAnalysis
import eu.welbevan.beatmotion.feature.video.CutLength
import eu.welbevan.beatmotion.feature.video.CutLimits
import eu.welbevan.beatmotion.feature.video.CutPlan
import eu.welbevan.beatmotion.feature.video.CutPlanEditor
import eu.welbevan.beatmotion.feature.video.CutPlanner
import eu.welbevan.beatmotion.feature.video.ExportFingerprint
import eu.welbevan.beatmotion.feature.video.KenBurnsMove
import eu.welbevan.beatmotion.feature.video.MediaRef
import eu.welbevan.beatmotion.feature.video.Slideshow
import eu.welbevan.beatmotion.feature.video.SlideshowLength
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch


/** View model owning the device profile, the plan and export state. */
class StudioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast assumes the hosting Application is a BeatMotionApplication; any other application
     * class makes construction throw ClassCastException.
     */
    private val container: AppContainer = (application as BeatMotionApplication).container
    /**
     * Resolves a string resource against the application context, spreading the varargs into
     * getString's format arguments; every user-visible message and work label in this class goes
     * through it.
     */
    internal fun str(@androidx.annotation.StringRes id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    private val context: Context
        get() = getApplication()

    /**
     * The only writable copy of the screen state. Methods change it solely through update, whose
     * lambda may run more than once under concurrent updates, so those lambdas only compute a new
     * copy.
     */
    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    /**
     * The coroutine of the current plan run. generatePlan cancels it before launching the next
     * one, and the notification's Cancel callback cancels it too.
     */
    private var planJob: Job? = null
    /**
     * The export coroutine, launched in the application scope rather than viewModelScope.
     * startExport, cancelExport and the notification's Cancel callback cancel it.
     */
    private var exportJob: Job? = null
    /**
     * Counts rotating regenerations. buildPlan starts the clip order at planRotation modulo the
     * clip count: with 5 clips and a count of 7 the offset is 2, so the order becomes the third,
     * fourth, fifth, first and second clip.
     */
    private var planRotation = 0

    /**
     * The three coroutines launched here run independently, so the import cleanup and the profile
     * load may finish in either order; each one writes only its own fields.
     */
    init {
        // Mirrors running work and exports in the foreground notification.
        viewModelScope.launch {
            // Only a notice that fails sameEnoughAs reaches the notification, so changes to
            // message or importBytes, or progress within the same percent, never do.
            NoticeMappingFlow(_state, this@StudioViewModel)
                .distinctUntilChanged { old, new -> old.sameEnoughAs(new) }
                .collect(NoticeCollector(this@StudioViewModel))
        }

        // A foreground-service Cancel tap cancels the running plan and export.
        WorkService.onCancelRequested = {
            planJob?.cancel()
            exportJob?.cancel()
        }

        // Here only the uris referenced by saved projects count as in use, whereas releaseImports
        // also keeps the current clips and song.
        viewModelScope.launch {
            // Release any import a killed session left behind, then record how much
            // space the remaining imports use.
            container.mediaImport.cleanup(container.projectRepository.referencedUris())
            _state.update {
                // usedBytes is read after cleanup returns, so the figure already excludes whatever
                // cleanup released.
                it.copy(importBytes = container.mediaImport.usedBytes())
            }
        }

        // Device profile: cached from a previous session, or measured now and cached.
        viewModelScope.launch {
            val cache = container.capabilityCache
            // The onboarding flag, debug overlay flag and overrides are read here together with
            // the cached profile, so the single update below publishes them all at once.
            val cached = cache.readProfile()
            val onboarded = cache.readOnboardingDone()
            val debug = cache.readDebugOverlay()
            val overrides = cache.readOverrides()
            // The profiler only runs when no profile is cached, and a fresh measurement is written
            // back so the next session skips it.
            val profile = cached ?: container.deviceProfiler.profile().also { cache.writeProfile(it) }
            // strategy combines the profile with the user's overrides, while automaticStrategy is
            // derived from the profile alone and ignores the overrides.
            _state.update {
                it.copy(
                    profiling = false,
                    profile = profile,
                    overrides = overrides,
                    strategy = RenderStrategies.resolve(profile, overrides),
                    automaticStrategy = RenderStrategies.automaticFor(profile),
                    onboardingDone = onboarded,
                    debugOverlay = debug,
                )
            }
        }
    }

    // The cancel callback is global; a cleared model lets go of it.
    override fun onCleared() {
        // The callback captures this view model's jobs, so clearing it stops a later Cancel tap
        // from reaching a discarded instance.
        WorkService.onCancelRequested = null
    }

    fun completeOnboarding() {
        // The flag changes in memory at once, and the write to the capability cache follows
        // asynchronously.
        _state.update { it.copy(onboardingDone = true) }
        viewModelScope.launch { container.capabilityCache.writeOnboardingDone(true) }
    }

    /** Re-measures the device from scratch: fresh probes, fresh device class and
     *  strategies, replacing the cached profile. Overrides survive — they're
     *  Settings, not measurements. */
    fun rescanDevice() {
        viewModelScope.launch {
            // profiling stays true until the new measurement has been written and published in the
            // update below.
            _state.update { it.copy(profiling = true) }
            // The cached profile is cleared before measuring, so the profiler starts from scratch
            // instead of from earlier results.
            container.capabilityCache.clearProfile()
            val profile = container.deviceProfiler.profile()
            container.capabilityCache.writeProfile(profile)
            // The strategy is resolved from it.overrides, the overrides current at the time of
            // this update, not at launch, so a change made during the scan is kept.
            _state.update {
                it.copy(
                    profiling = false,
                    profile = profile,
                    strategy = RenderStrategies.resolve(profile, it.overrides),
                    automaticStrategy = RenderStrategies.automaticFor(profile),
                    message = str(R.string.msg_profile_redetected, profile.deviceClass.label),
                )
            }
        }
    }

    fun updateOverrides(overrides: SettingsOverrides) {
        // The strategy is captured before the update so the two relevant limits can be compared
        // afterwards.
        val before = _state.value.strategy
        // Every override change also drops the current export result, because the resolved
        // strategy can differ afterwards.
        _state.update { state ->
            state.copy(
                overrides = overrides,
                strategy = RenderStrategies.resolve(state.profile, overrides),
                exportState = null,
            )
        }
        // Persisting runs asynchronously.
        viewModelScope.launch { container.capabilityCache.writeOverrides(overrides) }
        // Reading the state again after update returns yields the strategy just resolved from the
        // new overrides.
        val after = _state.value.strategy
        // Only segment length or maximum duration changes affect the current plan.
        if (after.targetSegmentMs != before.targetSegmentMs || after.maxProjectDurationMs != before.maxProjectDurationMs) {
            // rotate = false keeps the clip order and variety seed, so only the new limits change
            // the cut. Without an existing plan this call does nothing.
            regeneratePlan(rotate = false)
        }
    }

    /**
     * Resetting goes through the same path as any override change, including the conditional plan
     * rebuild.
     */
    fun resetOverrides() = updateOverrides(SettingsOverrides.NONE)

    fun setDebugOverlay(enabled: Boolean) {
        // Same pattern as the onboarding flag: in memory first, persisted asynchronously
        // afterwards.
        _state.update { it.copy(debugOverlay = enabled) }
        viewModelScope.launch { container.capabilityCache.writeDebugOverlay(enabled) }
    }

    /**
     * message is a one-shot event; the UI clears it through this call after showing it, so the
     * same text is not shown twice.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }
    /**
     * planCreated is set only when a plan run produced a non-empty plan; this clears it once the
     * UI has reacted.
     */
    fun consumePlanCreated() = _state.update { it.copy(planCreated = false) }

    /**
     * The style setters change only the style and never rebuild the plan; buildPlan reads just the
     * variety seed from the style.
     */
    fun setColorGrade(grade: ColorGrade) = _state.update {
        it.copy(style = it.style.copy(grade = grade))
    }

    fun setTransition(transition: TransitionStyle) = _state.update {
        it.copy(style = it.style.copy(transition = transition))
    }

    fun setKenBurns(style: KenBurnsStyle) = _state.update {
        it.copy(style = it.style.copy(kenBurns = style))
    }

    fun setVisualEffect(effect: VisualEffect) = _state.update {
        it.copy(style = it.style.copy(effect = effect))
    }

    fun setEffectIntensity(intensity: Float) = _state.update {
        // Intensity is clamped to the range 0 to 1, so 1.4 becomes 1.0 and -0.2 becomes 0.
        it.copy(style = it.style.copy(effectIntensity = intensity.coerceIn(0f, 1f)))
    }

    fun addTextOverlay() = addOverlay {
        // The id is a prefix plus the current time in milliseconds; updateOverlay and
        // removeOverlay find overlays by this id.
        TextOverlaySpec(id = "text_${System.currentTimeMillis()}", text = str(R.string.overlay_default_text))
    }

    fun addImageOverlay(uri: Uri, displayName: String) {
        // Access to the picked document is persisted before the overlay stores the uri's string
        // form.
        container.projectRepository.persistAccess(uri)
        addOverlay {
            ImageOverlaySpec(
                id = "image_${System.currentTimeMillis()}",
                uriString = uri.toString(),
                displayName = displayName,
            )
        }
    }

    /**
     * The factory runs only when the limit leaves room, so a rejected add creates no spec. The
     * limit comes from strategy.maxTextOverlays but counts all overlays, text and image alike:
     * with a limit of 3 and three overlays present, a fourth only sets the message.
     */
    private fun addOverlay(factory: () -> OverlaySpec) {
        _state.update { state ->
            if (state.style.overlays.size >= state.strategy.maxTextOverlays) {
                state.copy(message = str(R.string.msg_overlay_limit, state.strategy.maxTextOverlays))
            } else {
                state.copy(style = state.style.copy(overlays = state.style.overlays + factory()))
            }
        }
    }

    /**
     * Replaces the overlay whose id matches the given spec and keeps all others in place; an
     * unknown id leaves the list as it is, nothing is appended.
     */
    fun updateOverlay(spec: OverlaySpec) = _state.update { state ->
        state.copy(
            style = state.style.copy(
                overlays = state.style.overlays.map { if (it.id == spec.id) spec else it },
            ),
        )
    }

    /**
     * Removing an id that is not present leaves the list unchanged.
     */
    fun removeOverlay(id: String) = _state.update { state ->
        state.copy(style = state.style.copy(overlays = state.style.overlays.filterNot { it.id == id }))
    }

    fun setTargetLength(length: TargetLength) {
        // The project-setting setters below store the new value and then rebuild without rotation,
        // so the clip order and seed stay put. Before the first plan exists, the rebuild does
        // nothing.
        _state.update { it.copy(projectSettings = it.projectSettings.copy(targetLength = length)) }
        regeneratePlan(rotate = false)
    }

    fun setAudioStart(startMs: Long?) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(audioStartMs = startMs)) }
        regeneratePlan(rotate = false)
    }

    fun setSlideshowLength(mode: SlideshowLength) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(slideshowLength = mode)) }
        regeneratePlan(rotate = false)
    }

    fun setSlidePerItemMs(ms: Long) {
        // The time per image is clamped to the range 1,000 to 10,000 ms, so 500 becomes 1,000 and
        // 12,000 becomes 10,000.
        _state.update { it.copy(projectSettings = it.projectSettings.copy(slidePerItemMs = ms.coerceIn(1_000, 10_000))) }
        regeneratePlan(rotate = false)
    }

    fun setSlideshowClipAudio(enabled: Boolean) {
        // No rebuild here: this flag is only passed to the export and its fingerprint, never to
        // buildPlan.
        _state.update { it.copy(projectSettings = it.projectSettings.copy(slideshowClipAudio = enabled)) }
    }

    /**
     * The change lambda receives the intro settings as they are when the update applies, so
     * concurrent edits to other fields are not overwritten.
     */
    fun updateIntro(change: (BookendSettings) -> BookendSettings) = _state.update {
        it.copy(projectSettings = it.projectSettings.copy(intro = change(it.projectSettings.intro)))
    }

    fun updateOutro(change: (BookendSettings) -> BookendSettings) = _state.update {
        it.copy(projectSettings = it.projectSettings.copy(outro = change(it.projectSettings.outro)))
    }

    /**
     * Any media that loadRef accepts, whether video, image or audio, is stored as the intro or
     * outro video.
     */
    fun setBookendVideo(uri: Uri, isIntro: Boolean) {
        container.projectRepository.persistAccess(uri)
        viewModelScope.launch {
            // The ref is loaded before anything is stored, so the settings never point at a uri
            // without a matching entry in bookendMedia.
            val ref = loadRef(uri)
            // An unreadable uri only sets the message; the project settings stay unchanged.
            if (ref == null) {
                _state.update {
                    it.copy(message = str(R.string.msg_bookend_unreadable))
                }
                return@launch
            }
            // Only the chosen bookend's videoUri changes, and the loaded ref is added to
            // bookendMedia under the uri string, replacing any earlier entry for the same uri.
            _state.update { s ->
                val settings = s.projectSettings
                val cur = if (isIntro) settings.intro else settings.outro
                val updated = cur.copy(videoUri = uri.toString())
                s.copy(
                    projectSettings = if (isIntro) settings.copy(intro = updated) else settings.copy(outro = updated),
                    bookendMedia = s.bookendMedia + (uri.toString() to ref),
                )
            }
        }
    }

    fun setBookendAudio(uri: Uri?, isIntro: Boolean) {
        // Clearing needs neither persisted access nor loading: only audioUri is reset,
        // synchronously, and any bookendMedia entry for the old uri stays in place.
        if (uri == null) {
            if (isIntro) updateIntro { it.copy(audioUri = null) }
            else updateOutro { it.copy(audioUri = null) }
            return
        }
        container.projectRepository.persistAccess(uri)
        viewModelScope.launch {
            // As with the video, the uri is stored only after loadRef reads it successfully.
            val ref = loadRef(uri)
            if (ref == null) {
                _state.update {
                    it.copy(message = str(R.string.msg_bookend_unreadable))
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
        // Tries each kind in turn and returns the first one that loads; the result is null only
        // when all three fail.
        val clip = container.videoRepository.loadClip(uri)
        if (clip != null) return clip.toRef()
        val img = container.videoRepository.loadImage(uri)
        if (img != null) return img.toRef()
        val audio = container.videoRepository.loadSong(uri) ?: return null
        // Audio has no clip or image model of its own here, so the ref keeps just the uri, isImage
        // = false and the song's duration.
        return MediaRef(uri = uri, isImage = false, durationMs = audio.durationMs)
    }

    /** Persists access to the picked documents, then adds them as videos. */
    fun onVideoDocumentsPicked(uris: List<Uri>) {
        // Access is persisted for every uri before onVideosPicked reads them.
        uris.forEach { container.projectRepository.persistAccess(it) }
        onVideosPicked(uris)
    }

    /** Persists access to the picked document, then uses it as the song. */
    fun onSongDocumentPicked(uri: Uri) {
        // The same persist-then-load order as for videos, for a single song uri.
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
        // When no uri is remote, the list is returned as it is, without touching the work state.
        if (uris.none { container.mediaImport.isRemote(it) }) return uris to emptyList()
        val failures = mutableListOf<String>()
        // Every branch returns a uri, so the output keeps the input's order and length; a failed
        // import keeps its original remote uri in that position.
        val out = uris.mapIndexedNotNull { i, uri ->
            if (!container.mediaImport.isRemote(uri)) return@mapIndexedNotNull uri
            // Progress is done divided by total, so 5 MB of 20 MB gives 0.25, and it is null when
            // the total is unknown (0). The counter uses the position in the whole list, local
            // uris included, so the third of four uris reads 3 of 4.
            when (
                val r = container.mediaImport.importIfRemote(uri) { done, total ->
                    _state.update { s ->
                        s.copy(
                            work = WorkState(
                                label = title,
                                progress = if (total > 0) done.toFloat() / total else null,
                                detail = str(R.string.work_cloud_download),
                                counter = str(R.string.work_counter_of, i + 1, uris.size),
                            ),
                        )
                    }
                }
            ) {
                is ImportResult.Ready -> r.uri
                is ImportResult.Failed -> {
                    // Each failure is described as the display name, a colon and the reason;
                    // callers join these texts into their message.
                    failures += "${r.displayName}: ${r.reason}"
                    uri
                }
            }
        }
        return out to failures
    }

    /**
     * An empty list returns before any work state is shown. persist decides whether access is
     * persisted for each uri, as the document picker paths need.
     */
    fun onImagesPicked(uris: List<Uri>, persist: Boolean) {
        if (uris.isEmpty()) return
        if (persist) uris.forEach { container.projectRepository.persistAccess(it) }
        viewModelScope.launch {
            // This label shows while localize runs; a remote import replaces it with download
            // details.
            _state.update { it.copy(work = WorkState(str(R.string.work_images_reading))) }
            val (local, failures) = localize(uris, str(R.string.work_images_loading))
            // Clips are keyed by their Uri string, so already imported ones are skipped.
            val existing = _state.value.clips.map { it.id }.toSet()
            // Duplicates are counted against the clips present at this moment, after localize,
            // using each uri's string as the clip id.
            val duplicates = local.count { existing.contains(it.toString()) }
            val fresh = local.filterNot { existing.contains(it.toString()) }
            // Images that canMedia3LoadImage rejects are never loaded; they count as raw and are
            // only reported.
            val (loadable, raw) = fresh.partition { container.mediaImport.canMedia3LoadImage(it) }
            // A loadImage result of null drops that image silently; it then counts towards
            // skipped.
            val loaded = loadable.mapNotNull { container.videoRepository.loadImage(it) }
            // Whatever is neither loaded, duplicate, failed to localize nor raw counts as skipped.
            val skipped = uris.size - loaded.size - duplicates - failures.size - raw.size
            // Only one message appears, in this order: import failures, then skipped images, then
            // raw images.
            _state.update { s ->
                s.copy(
                    clips = s.clips + loaded,
                    exportState = null,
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

    /**
     * No access is persisted here; onVideoDocumentsPicked does that before calling this method.
     */
    fun onVideosPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(work = WorkState(str(R.string.work_clips_reading))) }
            val (local, failures) = localize(uris, str(R.string.work_clips_loading))
            // Clips are keyed by their Uri string, so already imported ones are skipped.
            val existing = _state.value.clips.map { it.id }.toSet()
            val duplicates = local.count { existing.contains(it.toString()) }
            val fresh = local.filterNot { existing.contains(it.toString()) }
            // Clips that loadClip cannot read are dropped here and count towards skipped below.
            val loaded = fresh.mapNotNull { container.videoRepository.loadClip(it) }
            // Only decodable clips are added to the project; the rejected ones are named in the
            // message.
            val (decodable, rejected) = loaded.partition { it.decodable }
            // Rejected clips were loaded, so they do not count as skipped: 6 picks with 4 loaded,
            // 1 of them rejected, and 1 duplicate give 1 skipped.
            val skipped = uris.size - loaded.size - duplicates - failures.size
            _state.update { s ->
                val message = if (failures.isNotEmpty() && decodable.size < uris.size) {
                    str(R.string.msg_cloud_incomplete) + failures.joinToString("\n")
                } else if (rejected.isNotEmpty()) {
                    // Names of the rejected clips plus reason and format details of the first one.
                    buildString {
                        append(rejected.joinToString { it.displayName })
                        append(": ")
                        // The reason and format details come from the first rejected clip only; if
                        // it has no reason, a generic text is used.
                        append(rejected.firstOrNull()?.rejectionReason ?: str(R.string.msg_undecodable))
                        rejected.firstOrNull()?.let { clip ->
                            append(" (${clip.mimeType ?: str(R.string.label_unknown)}, ")
                            append("${clip.width}\u00d7${clip.height}")
                            // The frame rate is shown only when it is positive and is truncated,
                            // so 29.97 appears as 29.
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
                // Adding clips drops any export result, so the next export reflects the new
                // material.
                s.copy(
                    clips = s.clips + decodable,
                    exportState = null,
                    work = null,
                    message = message,
                )
            }
        }
    }

    // ── Assets ────────────────────────────────────────────────────────────────

    fun onSongPicked(uri: Uri) {
        // The song goes through the same localize step as clips, as a one-element list.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    work = WorkState(label = str(R.string.work_song_reading)),
                )
            }
            // notes holds the import failure texts; the first one becomes the message when the
            // song cannot be loaded.
            val (local, notes) = localize(listOf(uri), str(R.string.work_song_loading))
            // After a failed import the list still holds the remote uri, so loadSong is tried on
            // it as well.
            val song = local.firstOrNull()?.let { container.videoRepository.loadSong(it) }
            if (song == null) {
                _state.update {
                    it.copy(
                        work = null,
                        message = notes.firstOrNull() ?: str(R.string.msg_audio_unreadable),
                    )
                }
                // On failure the previous song and everything derived from it stay as they were.
                return@launch
            }
            // Neuer Song: Raster, Energieverlauf, Wellenform und Plan des vorigen Songs verwerfen.
            _state.update {
                // Clips and their analyses are kept; only song-derived data and the plan are
                // reset, so the next generatePlan detects beats again.
                it.copy(
                    song = song,
                    beatGrid = null,
                    energy = EnergyProfile.EMPTY,
                    waveform = null,
                    plan = null,
                    work = null,
                )
            }
            // The waveform loads in the same coroutine after the song is published, so the song is
            // usable before its waveform arrives.
            loadWaveform(song)
        }
    }

    private suspend fun loadWaveform(song: SongInfo) {
        // Wellenform nachladen — ein Fehlschlag ist harmlos, die Spur bleibt dann leer.
        val waveform = try {
            // Any Throwable from extraction leads to a null waveform, which the update below
            // stores as such.
            container.audioDecoder.extractWaveform(song.uri)
        } catch (e: Throwable) {
            null
        }
        // Nur übernehmen, wenn inzwischen kein anderer Song gewählt wurde.
        _state.update { current ->
            if (current.song?.uri == song.uri) current.copy(waveform = waveform) else current
        }
    }

    /**
     * Removing a clip also drops its analysis, the plan and any export result, so a new plan has
     * to be generated. An unknown id still clears the plan and the export.
     */
    fun removeClip(clipId: String) {
        _state.update { state ->
            state.copy(
                clips = state.clips.filterNot { it.id == clipId },
                analyses = state.analyses - clipId,
                plan = null,
                exportState = null,
            )
        }
    }

    // ── Plan & Render ─────────────────────────────────────────────────────────

    fun generatePlan() {
        // The run works on this snapshot: clips, analyses and strategy changed after this call are
        // not seen by it.
        val current = _state.value
        // Nothing starts when the state's canGeneratePlan is false.
        if (!current.canGeneratePlan) return
        val song = current.song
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
        // The grid choice matches editPlan's: with a song the detected beat grid is required,
        // without one the slideshow grid is recomputed from the current settings.
        val current = _state.value
        val song = current.song
        // The elvis return belongs only to the song branch: it leaves when a song exists but no
        // beat grid has been detected yet.
        val grid = if (song == null) slideshowGrid(current) else current.beatGrid ?: return
        // Without a plan there is nothing to rebuild, so settings changed before the first plan
        // only take effect at generatePlan.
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
        // Clips, analyses and strategy come from the snapshot taken before the seed bump, while
        // buildPlan reads the bumped seed and the project settings from the live state.
        val plan = buildPlan(current.clips, current.analyses, grid, song, current.strategy)
        _state.update { it.copy(plan = plan) }
    }

    /** Zeitraster für eine Bildfolge ohne Song: pro Bild eine feste Dauer. */
    fun slideshowGrid(current: StudioUiState): BeatGrid {
        // The time per image is either fixed per image or derived from a total length spread
        // across all images.
        val settings = current.projectSettings
        val slidePerItemMs = when (settings.slideshowLength) {
            SlideshowLength.PRO_BILD -> settings.slidePerItemMs
            SlideshowLength.GESAMT -> Slideshow.perItemForTotal(
                // Ohne gewählte Ziellänge gilt die Höchstdauer der Strategie.
                settings.targetLength.durationMs ?: current.strategy.maxProjectDurationMs,
                current.clips.size,
            )
        }
        // The grid spans image count times time per image: 12 images at 3,000 ms give 36,000 ms.
        // With no images the span is 0.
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
        // Without clips no planner runs, and the fixed empty plan is returned.
        if (clips.isEmpty()) return CutPlan.EMPTY
        // Dieselben Clips, aber je nach [planRotation] an anderer Stelle angefangen.
        val offset = planRotation % clips.size
        // The rotation offset changes only where the order starts; every clip still appears
        // exactly once in the material list.
        val materials = (clips.drop(offset) + clips.take(offset)).map { it.toMaterial() }
        // The project settings and style come from the live state, not from the parameters, so
        // callers pass only clips, analyses, grid, song and strategy.
        val ps = _state.value.projectSettings
        // With a song, a user-set start is snapped onto the beat grid, and the first detected beat
        // is used when none is set.
        val audioStart = when {
            song == null -> 0L // Bildfolge ohne Song: kein Anschnitt
            ps.audioStartMs != null -> grid.snapToBeat(ps.audioStartMs)
            else -> grid.firstBeatMs
        }
        // Without a song, the slideshow grid's own length marks the end; with one, the song's
        // duration does.
        val audioEnd = if (song == null) grid.trackDurationMs else song.durationMs
        // With a song, the length limit combines the strategy's maximum, the song's duration and
        // the computed start; a slideshow runs to the end of its grid.
        val effectiveLimit = when {
            song == null -> audioEnd
            else -> ps.effectiveLimitMs(strategy.maxProjectDurationMs, song.durationMs, audioStart)
        }
        // A style preset's pace takes precedence over the strategy's segment length.
        val paceMs = ps.preset?.pace?.targetSegmentMs ?: strategy.targetSegmentMs
        // The pattern is chosen in this order: one beat per cut for slideshows, the fixed clip
        // length when set, then the preset's shape, then the default pattern.
        val planShape = when {
            song == null -> listOf(CutLength.PER_BEAT)
            ps.clipBeats != null -> listOf(CutLength.cadenceEighths(ps.clipBeats))
            else -> ps.preset?.shape ?: CutLimits.DEFAULT_PATTERN
        }
        // Images use the fixed image length when set, otherwise one beat each.
        val imageCadenceEighths =
            ps.imageBeats?.let(CutLength::cadenceEighths) ?: CutLength.PER_BEAT
        val style = _state.value.style
        // The limits carry the user's unsnapped audio start, null when unset, while the snapped
        // start computed above feeds only the length limit.
        return CutPlanner.plan(
            materials, analyses, grid, audioEnd,
            limits = CutLimits(
                maxTotalDurationMs = effectiveLimit,
                targetSegmentMs = paceMs,
                pattern = planShape,
                audioStartMs = if (song == null) null else ps.audioStartMs,
                imageEighths = imageCadenceEighths,
                energy = if (song == null) EnergyProfile.EMPTY else _state.value.energy,
                // Dynamisches Mischen nur mit Song und ohne fest eingestellte Clip-Länge.
                dynamicMix = song != null && ps.dynamicMix && ps.clipBeats == null,
                // Feste Achtel ohne Song (eine Bildfolge) und bei fest eingestellter Clip-Länge.
                fixedCadence = song == null || ps.clipBeats != null,
                shuffleSeed = style.varietySeed,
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
            // The analysis passed on may be null when the clip has never been analyzed.
            val clip = _state.value.clips.firstOrNull { it.id == segment.clipId }
                ?: return@editPlan plan
            // CutPlanEditor receives the segment's own clip as material, so the new length is
            // checked against that clip.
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
            // An unknown segment index or a clip that is no longer present leaves the plan
            // unchanged.
            val material = _state.value.clips.firstOrNull { it.id == segment.clipId }
                ?.toMaterial() ?: return@editPlan plan
            // Like setLength, this editor is given the clip material and the grid.
            CutPlanEditor.setSourceStart(plan, index, startMs, material, grid)
        }

    /** Setzt den Bildausschnitt eines Segments. */
    fun setSegmentCrop(index: Int, x: Float, y: Float) =
        editPlan { plan, grid -> setSegmentCropEdit(index, x, y, plan, grid) }

    /**
     * The grid parameter lets this helper match editPlan's block shape; setCropOffset itself takes
     * only the plan, the index and the offsets.
     */
    private fun setSegmentCropEdit(index: Int, offsetX: Float, offsetY: Float, plan: CutPlan, grid: BeatGrid) =
        CutPlanEditor.setCropOffset(plan, index, offsetX, offsetY)

    /**
     * This edit bypasses editPlan, so it needs no grid; without a plan the state stays as it is.
     */
    fun setSegmentKenBurns(index: Int, move: KenBurnsMove?) {
        _state.update { s -> s.plan?.let { s.copy(plan = CutPlanEditor.setKenBurns(it, index, move)) } ?: s }
    }

    fun replaceSegmentClip(index: Int, clipId: String) {
        // A clip id missing from the current clips leaves the plan unchanged.
        editPlan { plan, grid ->
            val clip = _state.value.clips.firstOrNull { it.id == clipId } ?: return@editPlan plan
            // The analysis for the new clip may be null when it has not been analyzed yet.
            CutPlanEditor.replaceClip(plan, index, clip.toMaterial(), _state.value.analyses[clipId], grid)
        }
    }

    /**
     * Edits run only when a plan and its grid exist (the beat grid, or for a slideshow its
     * slideshow grid); otherwise the call does nothing.
     */
    private fun editPlan(block: (CutPlan, BeatGrid) -> CutPlan) {
        // The grid is chosen as in regeneratePlan, so timeline edits work for slideshows before
        // any beat detection.
        val s = _state.value
        val plan = s.plan ?: return
        val grid = if (s.song == null) slideshowGrid(s) else s.beatGrid ?: return
        val newPlan = block(plan, grid)
        // Editors that hand back the same instance cause no state update, which is how the early
        // returns above avoid emitting a new state.
        if (newPlan !== plan) _state.update { it.copy(plan = newPlan) }
    }

    // --- Projekte --------------------------------------------------------------------------

    fun refreshProjects() {
        // The list is fetched inside the coroutine and published in a single update.
        viewModelScope.launch { _state.update { it.copy(projects = container.projectRepository.list()) } }
    }

    /**
     * A project can only be saved with a song; without one the call returns silently.
     */
    fun saveProject(name: String) {
        val s = _state.value
        val song = s.song ?: return
        viewModelScope.launch {
            // Only uris, settings and style are saved, not the plan, analyses or grids, so loading
            // rebuilds those from the media.
            container.projectRepository.save(
                SavedProject(
                    id = "p_${System.currentTimeMillis()}",
                    name = name.ifBlank { str(R.string.project_default_name) },
                    savedAtMillis = System.currentTimeMillis(),
                    clipUris = s.clips.map { it.uri.toString() },
                    songUri = song.uri.toString(),
                    settings = s.projectSettings,
                    style = s.style,
                ),
            )
            // The list is read again after saving so the new entry appears together with the
            // confirmation message.
            _state.update { it.copy(projects = container.projectRepository.list(),
                message = str(R.string.msg_project_saved)) }
        }
    }

    fun deleteProject(id: String) {
        viewModelScope.launch {
            // Deletion completes before the list is re-read, so the removed entry no longer
            // appears.
            container.projectRepository.delete(id)
            _state.update { it.copy(projects = container.projectRepository.list()) }
        }
    }

    /**
     * The plan and export result are cleared at once, before any media loads, so nothing from the
     * previous project remains exportable while this one loads.
     */
    fun loadProject(entry: ProjectEntry) {
        val project = entry.project
        viewModelScope.launch {
            _state.update { it.copy(
                plan = null, exportState = null,
                work = WorkState(label = str(R.string.work_project_loading))
            ) }

            // Clips that no longer load are dropped, and their number is reported below.
            val clips = project.clipUris.mapNotNull { container.videoRepository.loadClip(Uri.parse(it)) }
            val droppedClips = project.clipUris.size - clips.size
            val song = container.videoRepository.loadSong(Uri.parse(project.songUri))

            // The bookend uris are deduplicated so a uri shared between slots is loaded once; any
            // that fail to load are left out of the map.
            val introOutroUris = listOfNotNull(
                project.settings.intro.videoUri, project.settings.intro.audioUri,
                project.settings.outro.videoUri, project.settings.outro.audioUri
            ).distinct()
            val introOutroRefs = introOutroUris.mapNotNull { uri ->
                loadRef(Uri.parse(uri))?.let { uri to it }
            }.toMap()

            // The loaded project replaces clips, song, style and settings in a single update;
            // grid, energy, waveform and analyses restart empty, and the export preset is reset.
            _state.update {
                it.copy(
                    work = null,
                    clips = clips,
                    // Its own song: the previous song's grid, energy and waveform go.
                    song = song,
                    beatGrid = null,
                    energy = EnergyProfile.EMPTY,
                    waveform = null,
                    analyses = emptyMap(),
                    bookendMedia = introOutroRefs,
                    style = project.style,
                    projectSettings = project.settings,
                    exportPreset = null,
                    message = when {
                        // A missing song takes precedence over dropped clips in the message.
                        song == null -> str(R.string.msg_song_gone)
                        droppedClips > 0 -> str(R.string.msg_clips_gone, droppedClips)
                        else -> str(R.string.msg_project_loaded)
                    }
                )
            }
            // The waveform loads only when the song could be read.
            song?.let { loadWaveform(it) }
        }
    }

    /**
     * Returns null until a profile with codec information exists; the preset is then derived from
     * strategy, codecs, aspect, source size and fill mode.
     */
    internal fun defaultPreset(state: StudioUiState): ExportPreset? {
        val codecs = state.profile?.codecs ?: return null
        return ExportPresets.default(
            strategy = state.strategy,
            codecs = codecs,
            aspect = state.outputAspect,
            sourceShortSide = state.sourceShortSide,
            fillMode = state.projectSettings.fillMode
        )
    }

    /**
     * Creates the default preset when none exists, or otherwise re-syncs the aspect and fill mode
     * from the project settings into the existing preset.
     */
    fun ensureExportPreset() {
        _state.update { st ->
            val preset = st.exportPreset
            if (preset == null) st.copy(exportPreset = defaultPreset(st))
            else st.copy(exportPreset = preset.copy(
                aspect = st.outputAspect, fillMode = st.projectSettings.fillMode
            ))
        }
    }

    /** Changes the output aspect in the project settings and in the current export preset. */
    fun setOutputAspect(aspect: OutputAspect) {
        // The project setting and any existing preset change in the same update, so the two never
        // disagree about the aspect.
        _state.update { st ->
            val settings = st.projectSettings.copy(aspect = aspect)
            st.copy(
                projectSettings = settings,
                exportPreset = st.exportPreset?.copy(aspect = aspect)
            )
        }
    }

    /**
     * Applying a style preset clears the export preset, so a later ensureExportPreset or plan run
     * derives a fresh one.
     */
    fun applyPreset(preset: StylePreset) {
        _state.update { st ->
            st.copy(
                style = preset.applyTo(st.style),
                projectSettings = st.projectSettings.copy(preset = preset),
                exportPreset = null
            )
        }
        // The rebuild after applying a preset uses the default rotate = true, so it also advances
        // the rotation and variety seed, unlike the length setters.
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setDynamicMix(enabled: Boolean) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(dynamicMix = enabled)) }
        // Also rotates, like the other rebuilds in this group.
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setClipBeats(beats: Int?) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(clipBeats = beats)) }
        // A non-null value fixes every clip's length and turns off the dynamic mix in buildPlan.
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setImageBeats(beats: Int?) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(imageBeats = beats)) }
        // The image length only changes imageEighths in the planner limits.
        if (_state.value.plan != null) regeneratePlan()
    }

    fun setFillMode(mode: FillMode) {
        // As with the aspect, the project setting and the current preset stay in step.
        _state.update { st ->
            st.copy(
                projectSettings = st.projectSettings.copy(fillMode = mode),
                exportPreset = st.exportPreset?.copy(fillMode = mode)
            )
        }
    }

    /** Applies the resolution to the current export preset, if there is one. */
    fun setExportResolution(resolution: Resolution) {
        // Without a preset the state is returned unchanged; otherwise ExportPresets.withResolution
        // builds the new preset.
        _state.update { st -> st.exportPreset?.let { st.copy(exportPreset = ExportPresets.withResolution(it, resolution)) } ?: st }
    }

    fun setExportFormat(format: VideoFormat) {
        // Without a preset this copy yields null again, so nothing changes.
        _state.update { it.copy(exportPreset = it.exportPreset?.copy(format = format)) }
    }

    /**
     * Startet einen neuen Export der aktuellen Timeline. Der Ablauf (Cloud-Clips
     * laden → exportieren) läuft im App-Scope, nicht in [viewModelScope]. Bei
     * Fehlschlag wird die Fehlermeldung in den Export-State geschrieben.
     */
    fun startExport() {
        // Export requires a non-empty plan and an export preset; a song is optional, since
        // slideshows export without one.
        val s = _state.value
        val plan = s.plan ?: return
        if (plan.isEmpty) return
        val song = s.song
        val preset = s.exportPreset ?: return

        val bookends = s.bookends
        // The clip uris are mapped by clip id so the fingerprint covers which file each segment
        // uses.
        val clipUris = s.clips.associate { it.id to it.uri.toString() }
        // Without a song, the fixed string "diashow" goes into the fingerprint in place of a song
        // uri.
        val songUri = song?.uri?.toString() ?: "diashow"
        // Fingerabdruck vor dem Start berechnen.
        val fingerprint = ExportFingerprint.of(plan, clipUris, songUri, s.effectiveStyle,
            preset, bookends, s.projectSettings.slideshowClipAudio)
        // Only one export runs at a time; starting again cancels the previous one.
        exportJob?.cancel()
        // Everything below uses the snapshot s taken at the call, so edits made during the export
        // do not affect it.
        exportJob = container.appScope.launch {
            // Gleicher Fingerabdruck schon exportiert → vorhandenes Ergebnis anbieten
            // statt neu zu kodieren.
            container.exportManager.cachedOutcome(fingerprint)?.let { cached ->
                _state.update { it.copy(exportState = ExportUiState.Done(cached),
                    message = str(R.string.msg_export_reused)) }
                // This early return and the import failure below both leave before the try block,
                // so its finally clause does not run for them.
                return@launch
            }
            // Nur als Cloud-Dateien erkannte Clips werden lokal geladen,
            // lokale bleiben unangetastet.
            val clipRefs = s.clipRefs
            // Only refs whose uri is remote are imported; the others are passed on unchanged.
            val remote = clipRefs.filter { container.mediaImport.isRemote(it.value.uri) }
            val localRefs = clipRefs.toMutableMap()
            if (remote.isNotEmpty()) {
                _state.update { it.copy(work = WorkState(
                    str(R.string.work_cloud_download))) }
                // Imports run one after another, and the first failure stops the whole export with
                // a Failed state naming that file.
                for ((id, ref) in remote) {
                    when (val r = container.mediaImport.importIfRemote(ref.uri)) {
                        is ImportResult.Ready ->
                            localRefs[id] = ref.copy(uri = r.uri)
                        is ImportResult.Failed -> {
                            _state.update { it.copy(work = null, exportState = ExportUiState.Failed(
                                str(R.string.msg_cloud_export_blocked, r.displayName))) }
                            return@launch
                        }
                    }
                }
                // All remote clips are now local, and localRefs holds their new uris under the
                // same ids.
                _state.update { it.copy(work = null) }
            }

            _state.update { it.copy(exportState = ExportUiState.Running(0f)) }
            try {
                // The exporter gets the local refs and the snapshot's plan, style and bookends;
                // progress and encoder fallbacks are written back into the state while it runs.
                val outcome = container.exportManager.export(
                    plan = plan,
                    clipRefs = localRefs,
                    song = song,
                    preset = preset,
                    style = s.effectiveStyle,
                    bookends = bookends,
                    clipAudio = s.projectSettings.slideshowClipAudio,
                    onProgress = { p -> _state.update { it.copy(exportState = ExportUiState.Running(p)) } },
                    // Rückfall auf eine andere Voreinstellung übernehmen und melden.
                    onFallback = { used -> _state.update { it.copy(
                        exportPreset = used,
                        message = str(R.string.msg_encoder_fallback,
                            used.resolution.label, used.format.label),
                    ) } },
                )
                // Ergebnis unter dem Fingerabdruck merken.
                container.exportManager.rememberOutcome(fingerprint, outcome)
                // The outcome is stored under the fingerprint before it is published, so an
                // identical later request finds it.
                _state.update { it.copy(exportState = ExportUiState.Done(outcome)) }
                // Importierte Cloud-Quellen nach Erfolg wieder freigeben.
                releaseImports()
            } catch (e: CancellationException) {
                // Abgebrochen: Export-Status zurücksetzen.
                _state.update { it.copy(exportState = null) }
                // java.util.concurrent.CancellationException is the class behind coroutine
                // cancellation on the JVM, so this clause catches cancellation, resets the state
                // and rethrows so the job ends as cancelled.
                throw e
            } catch (e: Throwable) {
                // Any other failure is logged and turned into a Failed state instead of
                // propagating.
                Log.w("StudioViewModel", "Export gescheitert", e)
                // Die ganze Ursachenkette als Meldung, bei leerem Text die Standardmeldung.
                val detail = generateSequence(e) { it.cause }.toList()
                    .joinToString(" ← ") { "${it.javaClass.simpleName}: ${it.message}" }
                _state.update { it.copy(exportState = ExportUiState.Failed(
                    detail.ifBlank { str(R.string.msg_export_failed) })) }
            } finally {
                // The notification is hidden after success, cancellation or failure alike.
                WorkService.hide(getApplication())
            }
        }
    }

    /**
     * The notification-relevant part of the state: a title, optional text and optional progress
     * from 0 to 1.
     */
    internal data class Notice(val title: String, val text: String?, val progress: Float?)

    /** Two notices match when title and text are equal and progress agrees to the whole percent. */
    private fun Notice?.sameEnoughAs(other: Notice?): Boolean {
        fun Float?.percent(): Int? = this?.let { (it * 100f).toInt() }
        if (this == null || other == null) return this == null && other == null
        return title == other.title &&
            text == other.text &&
            progress.percent() == other.progress.percent()
    }

    /** Recompute how much storage the app's cached imports occupy. */
    fun refreshImportUsage() {
        // Only measures the usage; nothing is deleted.
        viewModelScope.launch {
            val used = container.mediaImport.usedBytes()
            _state.update { it.copy(importBytes = used) }
        }
    }

    /**
     * Release cached source copies that neither the current clips and song nor any
     * saved project reference, then refresh the storage usage.
     */
    fun releaseImports() {
        // Runs in the application scope, so the cleanup also completes after the view model is
        // cleared.
        container.appScope.launch {
            val s = _state.value
            // Current clips, the current song and every saved project's uris are all kept; the
            // state is read when the coroutine runs.
            val inUse = buildSet {
                s.clips.forEach { add(it.uri.toString()) }
                s.song?.let { add(it.uri.toString()) }
                addAll(container.projectRepository.referencedUris())
            }
            // freed is in bytes: the message shows whole megabytes by integer division, so
            // 3,500,000 bytes read as 3. When nothing was freed, the current message is kept.
            val freed = container.mediaImport.cleanup(inUse)
            val used = container.mediaImport.usedBytes()
            _state.update {
                it.copy(
                    importBytes = used,
                    message = if (freed > 0) str(R.string.msg_cache_freed, freed / 1_048_576) else it.message,
                )
            }
        }
    }

    /**
     * Cancelling makes the export's cancellation handler reset the state too; resetting here as
     * well clears it at once and also covers the case where no job was running.
     */
    fun cancelExport() {
        exportJob?.cancel()
        exportJob = null
        _state.update { it.copy(exportState = null) }
    }

    /** Reset a finished or failed export back to a clean state. */
    fun clearExportState() {
        // Drops the Done or Failed result; any cached outcome remains stored under its
        // fingerprint.
        _state.update { it.copy(exportState = null) }
    }

    /** Copy the finished export to the chosen target and report the result. */
    fun saveExportCopy(target: Uri) {
        // Only a finished export can be copied; any other export state makes the call return
        // silently.
        val done = _state.value.exportState as? ExportUiState.Done ?: return
        viewModelScope.launch {
            // copyTo reports success as a Boolean, which selects the confirmation or the failure
            // message.
            val ok = container.exportManager.copyTo(done.outcome.uri, target)
            _state.update {
                it.copy(
                    message = if (ok) str(R.string.msg_copy_saved) else str(R.string.msg_copy_failed)
                )
            }
        }
    }

    /**
     * runCatching catches every failure, including cancellation, which onFailure below handles
     * separately.
     */
    private suspend fun generatePlanRun(song: SongInfo?, current: StudioUiState) {
        runCatching {
            // The grid comes from the slideshow settings, from an already detected beat grid, or,
            // only when neither applies, from a new detection.
            val grid = if (song == null) slideshowGrid(current) else current.beatGrid
                ?: run {
                    // startedAt goes into the work state together with the label, detail and
                    // parameters.
                    val startedAt = System.currentTimeMillis()
                    _state.update {
                        it.copy(
                            work = WorkState(
                                label = str(R.string.work_song_analysis),
                                detail = song.displayName,
                                parameters = str(R.string.work_song_parameters, str(current.strategy.onsetAlgorithm.labelRes)),
                                startedAtMs = startedAt
                            )
                        )
                    }
                    // Each detection stage replaces only the work counter, and the grid and energy
                    // are stored as soon as detection returns, so they are kept even if a later
                    // step fails.
                    container.bpmDetector.detect(song.uri, current.strategy) { stage ->
                        _state.update { latest -> latest.copy(work = latest.work?.copy(counter = stage)) }
                    }.also { analysis -> _state.update { it.copy(beatGrid = analysis.grid, energy = analysis.energy) } }
                        .grid
                }
            // Only clips without a stored analysis are analyzed; existing analyses are reused as
            // they are.
            val missing = current.clips.filterNot { current.analyses.containsKey(it.id) }
            val analyses = current.analyses.toMutableMap()
            if (missing.isNotEmpty()) {
                val startedAt = System.currentTimeMillis()
                // The analyzer is created for the snapshot's strategy; each progress report
                // rebuilds the whole work state, showing up to three active clip names or a fixed
                // text when none is active, and the counter uses completed clips plus one.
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
                                parameters = str(
                                    R.string.work_analysis_params,
                                    current.strategy.analysisStrideMs,
                                    progress.concurrency
                                ),
                                startedAtMs = startedAt
                            )
                        )
                    }
                }
            }
            // The BPM counter reads the snapshot's beat grid, so it appears only when the grid
            // already existed before this run.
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
            // buildPlan receives the merged analyses, old and new, so newly analyzed clips count
            // in this plan.
            val plan = buildPlan(current.clips, analyses, grid, song, current.strategy)
            // The merged analyses are saved with the plan, and an existing export preset is kept,
            // otherwise the default is derived. An empty plan sets the material-too-short message
            // instead of planCreated.
            _state.update {
                it.copy(
                    analyses = analyses,
                    plan = plan,
                    exportPreset = it.exportPreset ?: defaultPreset(it),
                    work = null,
                    planCreated = !plan.isEmpty,
                    message = if (plan.isEmpty) str(R.string.msg_material_short) else null
                )
            }
        }.onFailure { throwable ->
            // Cancellation must reach the calling coroutine instead of being reported; the work
            // (and with it the notification) ends with it.
            if (throwable is CancellationException) {
                // Only the work indicator is cleared before the cancellation is rethrown; results
                // already stored, such as a detected grid, stay.
                _state.update { it.copy(work = null) }
                throw throwable
            }
            // Any other failure shows its own message, or the generic analysis message when it has
            // none.
            _state.update {
                it.copy(work = null, message = throwable.message ?: str(R.string.msg_analysis_failed))
            }
        }
    }
}
