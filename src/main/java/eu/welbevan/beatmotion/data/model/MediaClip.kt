/*
 * Describes one imported clip by its raw size and rotation, derives the displayed orientation from
 * them, and converts itself into ClipMaterial and MediaRef for the video feature.
 */
package eu.welbevan.beatmotion.data.model

import android.graphics.Bitmap
import android.net.Uri

import eu.welbevan.beatmotion.feature.video.ClipMaterial
import eu.welbevan.beatmotion.feature.video.MediaRef

/**
 * Importierter Clip. Standbilder werden mit kind = BILD geführt.
 */
data class MediaClip(
    val id: String,
    val uri: Uri,
    val displayName: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val thumbnail: Bitmap? = null,
    val kind: ClipKind = ClipKind.VIDEO,
    val mimeType: String? = null,
    val frameRate: Float = 0f,
    val decodable: Boolean = true,
    val rejectionReason: String? = null,
) {
    val isImage: Boolean get() = kind == ClipKind.BILD

    /**
     * Only rotations whose remainder modulo 180 is 90, such as 90 or 270, swap the sides. For
     * example, 1920x1080 at 90 gives 1080 wide and 1920 high, so isPortrait is true.
     */
    val displayWidth: Int get() = if (rotationDegrees % 180 == 90) height else width
    val displayHeight: Int get() = if (rotationDegrees % 180 == 90) width else height
    /**
     * A square frame does not count as portrait.
     */
    val isPortrait: Boolean get() = displayHeight > displayWidth
    val shortSide: Int get() = minOf(displayWidth, displayHeight)

    fun toMaterial() = ClipMaterial(id, durationMs, isImage)

    /**
     * MediaRef receives the display dimensions, not the raw ones.
     */
    fun toRef() = MediaRef(uri, isImage, durationMs, mimeType, displayWidth, displayHeight)

    companion object {
        // Virtuelle Dauer eines Standbilds.
        const val IMAGE_VIRTUAL_DURATION_MS = 600_000L
    }
}
