package eu.welbevan.beatmotion.feature.ui

/** Item lambda that returns null for every item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Declared Nothing?, so the only possible result is null, for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
