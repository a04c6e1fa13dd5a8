package eu.welbevan.beatmotion.feature.common

/**
 * Pure shared geometry for the fill-mode models (preview, render and export must
 * agree exactly, or the preview lies and the fill mode "does nothing").
 * All models get their geometry only from here.
 */
object AspectFit {
    /**
     * Per-axis fraction of the TARGET frame that the content actually occupies
     * (1 = full bleed, <1 = bars on that axis), for fitting a source of
     * [sourceWidth]x[sourceHeight] into [targetWidth]x[targetHeight].
     * Zero / unknown input resolutions report full bleed (1f to 1f) — there is
     * nothing to fit, draw normally.
     */
    fun contentFraction(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Pair<Float, Float> {
        // Any non-positive side on either frame counts as unknown, so callers never divide by zero
        // and get full bleed instead of bars.
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return 1f to 1f
        }
        val sourceAspect = sourceWidth.toFloat() / sourceHeight.toFloat()
        val targetAspect = targetWidth.toFloat() / targetHeight.toFloat()
        // A wider source fills the width and gets bars top and bottom; equal aspects fall to the
        // else branch and give 1 to 1. Example: 1920x1080 into 1080x1920 gives 0.5625 / 1.778 ≈
        // 0.32 of the height.
        return if (sourceAspect > targetAspect) {
            1f to (targetAspect / sourceAspect).coerceIn(0f, 1f)
        } else {
            (sourceAspect / targetAspect).coerceIn(0f, 1f) to 1f
        }
    }

    /** True when either axis has bars, i.e. the fill mode has work to do. */
    fun needsFill(fraction: Pair<Float, Float>): Boolean =
        fraction.first < 0.995f || fraction.second < 0.995f
}
