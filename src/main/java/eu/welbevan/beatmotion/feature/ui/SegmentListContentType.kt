package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.feature.video.CutSegment

internal class SegmentListContentType(
    private val items: List<CutSegment>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, but an index past the list end still throws.
     */
    override fun invoke(i: Int): Any? {
        // All segments share the default content type; the entry is only looked up.
        items[i]
        return null
    }
}
