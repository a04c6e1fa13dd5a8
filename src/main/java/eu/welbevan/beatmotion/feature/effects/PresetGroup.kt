/*
 * Defines the preset groups, each with a string resource for its label.
 */
package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes

import eu.welbevan.beatmotion.R

enum class PresetGroup(@StringRes val labelRes: Int) {
    MUSIK(R.string.preset_group_music),
    INHALT(R.string.preset_group_content),
    STILISIERT(R.string.preset_group_styled),
}
