/*
 * Supplies fixed top-tier render, analysis and export settings as a singleton RenderStrategy.
 * OverriddenRenderStrategy can wrap it so that user overrides take precedence per property.
 */
package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.effects.TransitionStyle

/** Premium: volle Vorschau (Schnitte+Effekte), 4K-Export, alle Filter/Effekte/Übergänge. */
object PremiumStrategy : RenderStrategy {
    override val deviceClass = DeviceClass.PREMIUM
    override val previewFps = 30
    override val previewResolution = Resolution.P1080
    override val previewMode = PreviewMode.COMPOSITION
    override val previewBackend = PreviewBackend.SURFACE_VIEW
    override val maxTextOverlays = 3
    override val maxConcurrentAnalysis = 16
    override val analysisStrideMs = 250
    override val onsetAlgorithm = OnsetAlgorithm.SPECTRAL_FLUX_REFINED
    override val targetSegmentMs = 1400L
    /**
     * 300_000 ms is five minutes, matching the five-minute line in highlights.
     */
    override val maxProjectDurationMs = 300_000L
    override val availableGradeCount = 12
    override val availableEffectCount = 9
    override val allowsEffectIntensity = true
    /**
     * Takes every TransitionStyle entry, so new entries become available to this tier without a
     * change here.
     */
    override val availableTransitions = TransitionStyle.entries.toList()
    override val maxExportResolution = Resolution.P2160
    override val prefersHevc = true
    /**
     * These strings restate the values above (4K with HEVC, 30 fps, 12 grades, 9 effects, 3
     * overlays, five minutes), so changing one of those values means editing the matching text.
     */
    override fun highlights() = listOf(
        "4K Export mit H.265",
        "30 fps Vorschau mit Effekten",
        "Alle 12 Filter, 9 Effekte, alle Übergänge",
        "Bis zu 3 Text-Overlays",
        "Bis zu 5 Minuten pro Video",
    )
}
