package eu.welbevan.beatmotion.feature.common

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/**
 * How video material with another aspect ratio than the montage target is
 * brought in.
 *
 *  - BESCHNEIDEN: fill the frame, crop the overhang (aspect fill) — no
 *    bars, a bit of image lost.
 *  - BALKEN: full image at the correct aspect, bars where the
 *    material does not fill.
 *  - UNSCHARF: full image, bars showing a zoomed (blurred)
 *    copy of the material instead of black.
 */
enum class FillMode(@StringRes val labelRes: Int, @StringRes val hintRes: Int) {
    /**
     * Entries are matched by their exact name in fromName, so renaming one makes stored values
     * fall back to BESCHNEIDEN.
     */
    BESCHNEIDEN(R.string.fill_crop, R.string.fill_crop_hint),
    BALKEN(R.string.fill_bars, R.string.fill_bars_hint),
    UNSCHARF(R.string.fill_blur, R.string.fill_blur_hint),
    ;

    companion object {
        /** Unknown or missing names fall back to BESCHNEIDEN. */
        fun fromName(name: String?): FillMode =
            entries.firstOrNull { it.name == name } ?: BESCHNEIDEN
    }
}
