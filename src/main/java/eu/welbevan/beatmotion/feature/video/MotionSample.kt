package eu.welbevan.beatmotion.feature.video

/**
 * Ein Analysepunkt eines Clips: [motion] aus der Bilddifferenz zum vorigen Frame,
 * [interest] 0..1 (0,5 = neutral).
 */
data class MotionSample(
    val timeMs: Long,
    val motion: Float,
    val interest: Float,
)
