/*
 * Chooses the output aspect from how many clips appear portrait after rotation.
 */
package eu.welbevan.beatmotion.data.model

import eu.welbevan.beatmotion.feature.common.OutputAspect

object AspectDetector {
    // Mehrheitsentscheidung über die orientierte Displaygeometrie; bei Gleichstand Hochformat.
    fun detect(clips: List<MediaClip>): OutputAspect {
        if (clips.isEmpty()) return OutputAspect.PORTRAIT_9_16
        val portrait = clips.count { it.isPortrait }
        // With 3 of 5 portrait, 6 >= 5 picks portrait; with 2 of 5, 4 < 5 picks landscape.
        return if (portrait * 2 >= clips.size) OutputAspect.PORTRAIT_9_16
        else OutputAspect.LANDSCAPE_16_9
    }
}
