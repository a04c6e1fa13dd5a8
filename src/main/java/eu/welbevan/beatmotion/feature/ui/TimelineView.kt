package eu.welbevan.beatmotion.feature.ui

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/** Darstellung der einen Datenbasis: eigene Screens (Liste) oder Spur (Bühne). */
internal enum class TimelineView(@StringRes val labelRes: Int) {
    /**
     * Each view carries the string resource used as its display label.
     */
    LISTE(R.string.view_list),
    SPUR(R.string.view_track),
}
