/*
 * Fixed render settings for the MID_RANGE device class, read through the RenderStrategy interface.
 * The export values feed ExportPresets, which combines them with codec support and the source
 * size.
 */
package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.effects.TransitionStyle

/**
 * Mid-range devices: 720p composition preview and 1080p export.
 */
internal object MidRangeStrategy : RenderStrategy {
    override val deviceClass = DeviceClass.MID_RANGE

    override val previewFps = 24
    override val previewResolution = Resolution.P720
    override val previewMode = PreviewMode.COMPOSITION
    override val previewBackend = PreviewBackend.TEXTURE_VIEW

    override val maxTextOverlays = 2

    override val maxConcurrentAnalysis = 8
    override val analysisStrideMs = 500
    override val onsetAlgorithm = OnsetAlgorithm.SPECTRAL_FLUX

    override val targetSegmentMs = 1400L
    override val maxProjectDurationMs = 120_000L

    override val availableGradeCount = 6
    override val availableEffectCount = 2
    override val allowsEffectIntensity = false
    override val availableTransitions = listOf(
        TransitionStyle.HARTER_SCHNITT,
        TransitionStyle.BLENDE,
        TransitionStyle.SLIDE,
        TransitionStyle.BLITZ,
        TransitionStyle.UEBERBLENDEN,
        TransitionStyle.ABWECHSELND,
    )

    /**
     * ceilingFor takes the lowest of this, the encoder limit and the source stage, so an encoder
     * reaching 2160 with a 720-pixel source yields P720.
     */
    override val maxExportResolution = Resolution.P1080
    /**
     * With false, the default preset is always H264, yet availableFormats still offers HEVC
     * whenever the encoder has it.
     */
    override val prefersHevc = false

    override fun highlights() = listOf(
        "1080p Export",
        "24 fps Vorschau mit Effekten",
        "6 Filter, 2 Effekte, Blende und Slide",
        "Bis zu 2 Text-Overlays",
        "Bis zu 2 Minuten pro Video",
    )
}
