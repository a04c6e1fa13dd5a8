package eu.welbevan.beatmotion.feature.ui

/**
 * Key of the item at the given index, computed by [key].
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items. key's type forbids a null key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
