/*
 * Key function that returns null for every item it receives.
 */
package eu.welbevan.beatmotion.feature.ui

object NullKeyFunction : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
