package eu.welbevan.beatmotion.feature.ui

/**
 * Content type of the item at the given index, computed by [contentType].
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the key, the content type may be null. The index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
