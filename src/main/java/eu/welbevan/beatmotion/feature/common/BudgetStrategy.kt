/*
 * Fixed render settings for the BUDGET device class, read through the RenderStrategy interface.
 * ExportPresets takes maxExportResolution as the export ceiling and uses prefersHevc to pick the
 * default codec.
 */
package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.effects.TransitionStyle

/** Untere Mittelklasse: Dual-Player bleibt, aber kleiner und langsamer. */
internal object BudgetStrategy : RenderStrategy {
    override val deviceClass = DeviceClass.BUDGET

    override val previewFps = 15
    override val previewResolution = Resolution.P360
    override val previewMode = PreviewMode.DUAL_PLAYER
    override val previewBackend = PreviewBackend.SURFACE_VIEW

    override val maxTextOverlays = 1

    override val maxConcurrentAnalysis = 4
    override val analysisStrideMs = 1000
    override val onsetAlgorithm = OnsetAlgorithm.ENERGY

    override val targetSegmentMs = 1400L
    override val maxProjectDurationMs = 30_000L

    override val availableGradeCount = 1
    override val availableEffectCount = 0
    override val allowsEffectIntensity = false
    override val availableTransitions = listOf(TransitionStyle.HARTER_SCHNITT)

    /**
     * Caps the export at 480p even when the encoder and source allow more; ExportPresets pairs
     * this stage with 1,500,000 bps video.
     */
    override val maxExportResolution = Resolution.P480
    override val prefersHevc = false

    /**
     * User-facing text that must match the values above, e.g. the 30_000 ms limit is the 30
     * seconds listed.
     */
    override fun highlights() = listOf(
        "480p Export",
        "15 fps Vorschau",
        "Harte Schnitte auf den Beat",
        "Schwarzweiß-Filter",
        "Bis zu 30 Sekunden pro Video",
    )
}
