/*
 * Maps a list index to its clip's content type by applying the given function.
 */
package eu.welbevan.beatmotion.feature.ui

import eu.welbevan.beatmotion.data.model.MediaClip

class ContentTypeLookup(
    private val contentType: (MediaClip) -> Any?,
    private val items: List<MediaClip>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
