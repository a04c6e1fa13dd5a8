package eu.welbevan.beatmotion.feature.video

/**
 * Ein Schnitt der Auto-Montage.
 *
 * @param clipId welcher Quellclip
 * @param sourceStartMs ab welcher Stelle im Quellclip das Segment beginnt
 * @param durationMs Länge des Segments
 * @param subBeatIndex auf welcher Zählzeit des Taktes der Schnitt liegt
 * @param eighths Länge des Segments in Achteln
 * @param cropOffsetX/Y welcher Teil des Quell-Frames ins Zielformat rutscht
 * @param onDrop ob dieser Schnitt auf einem Drop liegt
 */
data class CutSegment(
    val clipId: String,
    val sourceStartMs: Long,
    val durationMs: Long,
    val subBeatIndex: Int,
    val eighths: Int,
    val cropOffsetX: Float = 0f,
    val cropOffsetY: Float = 0f,
    val onDrop: Boolean = false,
    /** Eigener kleiner Schwenk dieses Segments; null, wenn keiner gesetzt ist. */
    val kenBurns: KenBurnsMove? = null,
)
