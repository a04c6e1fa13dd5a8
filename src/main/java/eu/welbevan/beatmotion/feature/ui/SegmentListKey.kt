/*
 * Lazy-list key lookup that passes each index and its segment from items to the supplied key
 * function.
 */
package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.feature.video.CutSegment

internal class SegmentListKey(
    private val key: (Int, CutSegment) -> Any,
    private val items: List<CutSegment>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any =
        key(
            i,
            items[i],
        )
}
