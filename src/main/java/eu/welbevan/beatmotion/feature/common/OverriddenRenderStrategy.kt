/*
 * Wraps a device-tier RenderStrategy and delegates every member to it, but the properties below
 * return the user's override when it is non-null and the base value otherwise. Members not
 * overridden here, such as previewBackend or maxTextOverlays, always come from the base.
 */
package eu.welbevan.beatmotion.feature.common

/** Decorator: the device-tier Strategy with runtime user overrides applied. */
class OverriddenRenderStrategy(
    private val base: RenderStrategy,
    private val overrides: SettingsOverrides,
) : RenderStrategy by base {
    /**
     * deviceClass and hasOverrides are stored once at construction, so hasOverrides shows whether
     * the overrides were empty at that moment.
     */
    override val deviceClass = base.deviceClass
    override val hasOverrides = !overrides.isEmpty
    /**
     * Each getter reads the overrides again on every access; for example, a null previewFps over a
     * base of 30 yields 30, while an override of 24 yields 24.
     */
    override val previewFps get() = overrides.previewFps ?: base.previewFps
    override val previewResolution get() = overrides.previewResolution ?: base.previewResolution
    override val previewMode get() = overrides.previewMode ?: base.previewMode
    override val maxConcurrentAnalysis get() = overrides.maxConcurrentAnalysis ?: base.maxConcurrentAnalysis
    override val analysisStrideMs get() = overrides.analysisStrideMs ?: base.analysisStrideMs
    override val onsetAlgorithm get() = overrides.onsetAlgorithm ?: base.onsetAlgorithm
    override val targetSegmentMs get() = overrides.targetSegmentMs ?: base.targetSegmentMs
    override val maxProjectDurationMs get() = overrides.maxProjectDurationMs ?: base.maxProjectDurationMs
    override val maxExportResolution get() = overrides.maxExportResolution ?: base.maxExportResolution
}
