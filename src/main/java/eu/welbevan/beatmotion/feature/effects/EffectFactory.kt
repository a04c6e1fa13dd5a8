package eu.welbevan.beatmotion.feature.effects

import android.graphics.Typeface

/**
 * Only bold or normal is chosen here; italic is never requested.
 */
internal fun OverlayFont.toTypeface(): Typeface = Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
