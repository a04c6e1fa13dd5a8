/*
 * Separates video clips from still images (BILD).
 */
package eu.welbevan.beatmotion.data.model

enum class ClipKind { VIDEO, BILD }
