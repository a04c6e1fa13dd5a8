package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.TransitionStyle
import eu.welbevan.beatmotion.feature.effects.VisualEffect

/**
 * The per-device-class tuning surface: preview, analysis and export budgets
 * for one device class.
 */
interface RenderStrategy {
    val deviceClass: DeviceClass

    /**
     * Preview budget; SettingsOverrides can replace resolution and fps one setting at a time.
     */
    val previewResolution: Resolution
    val previewFps: Int
    val previewBackend: PreviewBackend

    /** How project clips are presented in the editor. */
    val previewMode: PreviewMode

    /**
     * These counts size availableGrades and availableEffects below.
     */
    val availableGradeCount: Int
    val availableEffectCount: Int
    val allowsEffectIntensity: Boolean

    val onsetAlgorithm: OnsetAlgorithm
    val analysisStrideMs: Int

    /** Upper bound on analysis jobs running at once. */
    val maxConcurrentAnalysis: Int

    val maxTextOverlays: Int

    /**
     * Millisecond values; SettingsOverrides persists overrides under these same names.
     */
    val targetSegmentMs: Long
    val maxProjectDurationMs: Long
    val maxExportResolution: Resolution
    val prefersHevc: Boolean
    val availableTransitions: List<TransitionStyle>

    /**
     * Recomputed from the count on every access; implementers set counts, not lists.
     */
    val availableGrades: List<ColorGrade> get() = ColorGrade.availableFor(availableGradeCount)
    val availableEffects: List<VisualEffect> get() = VisualEffect.availableFor(availableEffectCount)

    /** Human-readable summary lines for this strategy. */
    fun highlights(): List<String>

    /** True for an effective strategy that carries user setting overrides. */
    val hasOverrides: Boolean get() = false
}
