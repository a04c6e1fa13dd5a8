/*
 * Lists the ways project clips can be previewed, each with a string-resource label.
 */
package eu.welbevan.beatmotion.feature.common

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

enum class PreviewMode(@StringRes val labelRes: Int) {
    DUAL_PLAYER(R.string.preview_dual),
    COMPOSITION(R.string.preview_composition),
}
