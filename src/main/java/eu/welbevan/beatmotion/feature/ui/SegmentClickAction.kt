/*
 * Click callback that forwards its fixed segment index to onSelect.
 */
package eu.welbevan.beatmotion.feature.ui

internal class SegmentClickAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(
            index,
        )
    }
}
