package eu.welbevan.beatmotion.feature.effects

/** Bildüberlagerung (Standbild) mit Position, Drehung, Größe und Animation. */
data class ImageOverlaySpec(
    override val id: String,
    /** URI des Bildes als String. */
    val uriString: String,
    val displayName: String,
    override val anchorX: Float = 0f,
    override val anchorY: Float = OverlayPosition.MITTE.anchorY,
    override val rotationDegrees: Float = 0f,
    override val sizeScale: Float = 1f,
    override val animation: OverlayAnimation = OverlayAnimation.KEINE,
    override val onlyOnDrops: Boolean = false,
) : OverlaySpec
