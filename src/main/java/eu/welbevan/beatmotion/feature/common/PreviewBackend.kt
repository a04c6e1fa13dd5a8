/*
 * Lists the view types a preview can be drawn on, with display labels.
 */
package eu.welbevan.beatmotion.feature.common

enum class PreviewBackend(val label: String) {
    SURFACE_VIEW("SurfaceView"),
    TEXTURE_VIEW("TextureView"),
}
