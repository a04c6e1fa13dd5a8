/*
 * Maps a list index to the key of the clip at that index.
 */
package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.data.model.MediaClip

class KeyLookup(
    private val key: (MediaClip) -> Any,
    private val items: List<MediaClip>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
