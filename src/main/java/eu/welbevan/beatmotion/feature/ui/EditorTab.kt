/*
 * Lists the three editor tabs in declaration order, each paired with the string resource id for
 * its label.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/** Reiter des Editors. */
internal enum class EditorTab(@StringRes val labelRes: Int) {
    TIMELINE(R.string.tab_timeline),
    STIL(R.string.tab_style),
    TEXT(R.string.tab_overlays),
}
