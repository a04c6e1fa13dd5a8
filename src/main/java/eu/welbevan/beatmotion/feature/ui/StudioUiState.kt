package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.data.model.MediaClip
import eu.welbevan.beatmotion.data.model.ProjectSettings
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.data.repository.ProjectEntry
import eu.welbevan.beatmotion.feature.audio.BeatGrid
import eu.welbevan.beatmotion.feature.audio.EnergyProfile
import eu.welbevan.beatmotion.feature.audio.Waveform
import eu.welbevan.beatmotion.feature.common.ExportPreset
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.common.RenderStrategies
import eu.welbevan.beatmotion.feature.common.RenderStrategy
import eu.welbevan.beatmotion.feature.common.SettingsOverrides
import eu.welbevan.beatmotion.feature.device.DeviceProfile
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.feature.video.Bookends
import eu.welbevan.beatmotion.feature.video.ClipAnalysis
import eu.welbevan.beatmotion.feature.video.CompositionFactory
import eu.welbevan.beatmotion.feature.video.CutPlan
import eu.welbevan.beatmotion.feature.video.MediaRef

/**
 * Immutable snapshot of everything the editor renders.
 */
data class StudioUiState(
    // Device/onboarding
    val profiling: Boolean = true,
    val profile: DeviceProfile? = null,
    val overrides: SettingsOverrides = SettingsOverrides.NONE,
    /** The strategy actually in effect; previews use exactly this. */
    val strategy: RenderStrategy = RenderStrategies.automaticFor(null),
    /** The strategy the device recommends with no overrides. */
    val automaticStrategy: RenderStrategy = RenderStrategies.automaticFor(null),
    val onboardingDone: Boolean = false,
    // Import/list
    val clips: List<MediaClip> = emptyList(),
    val song: SongInfo? = null,
    // Analysis results
    val beatGrid: BeatGrid? = null,
    val energy: EnergyProfile = EnergyProfile.EMPTY,
    val waveform: Waveform? = null,
    val analyses: Map<String, ClipAnalysis> = emptyMap(),
    // Plan / style / project settings / presets
    val plan: CutPlan? = null,
    val style: StyleSettings = StyleSettings(),
    val projectSettings: ProjectSettings = ProjectSettings(),
    val projects: List<ProjectEntry> = emptyList(),
    val exportPreset: ExportPreset? = null,
    // Progress & export
    val work: WorkState? = null,
    val exportState: ExportUiState? = null,
    val debugOverlay: Boolean = false,
    val message: String? = null,
    /** Intro/outro media, passed to [ProjectSettings.bookends]. */
    val bookendMedia: Map<String, MediaRef> = emptyMap(),
    /** Set once this project's cut has been generated. */
    val planCreated: Boolean = false,
    /** Bytes copied during the current import. */
    val importBytes: Long = 0,
) {
    /** The cut can be (re)generated once there is something to cut and nothing is running. */
    val canGeneratePlan: Boolean
        get() = clips.isNotEmpty() && work == null

    /** True for a slideshow, i.e. when there is no song. */
    val isSlideshow: Boolean
        get() = song == null

    /**
     * Keyed by clip id. If two clips share an id, the later clip wins.
     */
    val clipRefs: Map<String, MediaRef> get() = clips.associate { it.id to it.toRef() }

    /**
     * Rebuilt from the current settings and media on every access.
     */
    val bookends: Bookends get() = projectSettings.bookends(bookendMedia)

    /**
     * The largest short side among all clips, or 0 when there are no clips.
     */
    val sourceShortSide: Int get() = clips.maxOfOrNull { it.shortSide } ?: 0

    /** Sampled frames analysis would run over for clips not yet analysed. Images are skipped. */
    val estimatedAnalysisFrames: Int
        get() = clips
            .filter { it.isImage.not() && !analyses.containsKey(it.id) }
            .sumOf { minOf(MAX_SAMPLES_PER_CLIP, (it.durationMs / strategy.analysisStrideMs).toInt().coerceAtLeast(1)) }

    /** Whether the analysis is expected to be heavy. */
    val analysisIsHeavy: Boolean
        get() = clips.size >= HEAVY_CLIP_COUNT || estimatedAnalysisFrames >= HEAVY_FRAME_COUNT

    /** The active preset has been tweaked since it was selected. */
    val presetModified: Boolean
        get() = projectSettings.preset?.let { !it.matches(style) } ?: false

    /** The style to actually render: [style] with the device's styling ceilings applied. */
    val effectiveStyle: StyleSettings
        get() = style.coerceTo(
            availableGrades = strategy.availableGrades,
            availableTransitions = strategy.availableTransitions,
            maxOverlays = strategy.maxTextOverlays,
            availableEffects = strategy.availableEffects,
            allowsIntensity = strategy.allowsEffectIntensity,
        )

    /**
     * Where the song starts, in ms. An explicit [ProjectSettings.audioStartMs] is snapped to the
     * beat grid; the default is the beat grid's first beat.
     */
    val resolvedAudioStartMs: Long
        get() {
            // Read into locals once so both branches work from the same grid and settings.
            val grid = beatGrid
            val project = projectSettings
            return if (grid != null) {
                // An explicit start is moved onto the beat grid. Without one, the song starts at
                // the grid's first beat.
                project.audioStartMs?.let(grid::snapToBeat) ?: grid.firstBeatMs
            } else {
                // Without a beat grid there is nothing to snap to, so the explicit start is used
                // unchanged, or 0 when none is set.
                project.audioStartMs ?: 0L
            }
        }

    /**
     * The length limit of the cut, from the project settings, bounded by the device cap and the
     * song's length from [resolvedAudioStartMs].
     */
    val effectiveLengthLimitMs: Long
        get() = projectSettings.effectiveLimitMs(
            deviceMaxMs = strategy.maxProjectDurationMs,
            songDurationMs = song?.durationMs ?: 0L,
            resolvedStartMs = resolvedAudioStartMs,
        )

    /** True when the target length exceeds the device's maximum project duration. */
    val lengthCappedByDevice: Boolean
        get() = projectSettings.targetLength.durationMs?.let { it > strategy.maxProjectDurationMs } ?: false

    /**
     * Recomputed on every access from the settings and the current clips.
     */
    val outputAspect: OutputAspect get() = projectSettings.resolveAspect(clips)

    /** The preview composition is rendered at the device's preview resolution for the chosen aspect. */
    fun previewOutput(): CompositionFactory.Output {
        // Read once so the dimensions and the returned Output use the same aspect.
        val aspect = outputAspect
        val (w, h) = strategy.previewResolution.dimensions(aspect)
        return CompositionFactory.Output(w, h, aspect, projectSettings.fillMode)
    }

    private companion object {
        /**
         * Either limit alone marks the analysis as heavy: this many clips, or the frame threshold
         * below.
         */
        const val HEAVY_CLIP_COUNT = 12
        const val HEAVY_FRAME_COUNT = 800
        /**
         * Caps the frames counted for one clip. A 60 s video with a 250 ms stride gives 240
         * samples, counted as 120, so seven such clips make 840 frames, past the heavy threshold.
         * A clip shorter than one stride still counts as one frame.
         */
        const val MAX_SAMPLES_PER_CLIP = 120
    }
}
