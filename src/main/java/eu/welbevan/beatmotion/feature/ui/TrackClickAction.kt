/*
 * Track click callback that reports its fixed index to onSelect.
 */
package eu.welbevan.beatmotion.feature.ui

internal class TrackClickAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(
            index,
        )
    }
}
