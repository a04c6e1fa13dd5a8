package eu.welbevan.beatmotion.feature.effects

/**
 * Gemeinsame Darstellung einer Bildebene: Lage, Größe, Drehung, Bewegungsfigur
 * und Einsatzlogik.
 */
sealed interface OverlaySpec {
    /**
     * Sealed, so a when over all layer kinds needs no else branch.
     */
    val id: String
    val anchorX: Float
    val anchorY: Float
    val sizeScale: Float
    val rotationDegrees: Float
    val animation: OverlayAnimation
    val onlyOnDrops: Boolean
}
