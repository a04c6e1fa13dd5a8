package eu.welbevan.beatmotion.feature.effects

/**
 * Ein Text-Overlay über dem Video. [onlyOnDrops] zeigt das Overlay nur an
 * „Drop"-Cuts.
 */
data class TextOverlaySpec(
    override val id: String,
    val text: String,
    override val anchorX: Float = 0f,
    override val anchorY: Float = OverlayPosition.UNTEN.anchorY,
    override val rotationDegrees: Float = 0f,
    val colorArgb: Int = 0xFFFFFFFF.toInt(),
    val font: OverlayFont = OverlayFont.FETT,
    override val sizeScale: Float = 1f,
    val withShadow: Boolean = true,
    override val animation: OverlayAnimation = OverlayAnimation.KEINE,
    override val onlyOnDrops: Boolean = false,
) : OverlaySpec
