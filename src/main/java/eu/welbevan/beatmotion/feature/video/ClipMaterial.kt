package eu.welbevan.beatmotion.feature.video

/**
 * Description of a single timeline entry: the backing asset [id], its
 * duration and whether it is a still image.
 */
data class ClipMaterial(
    val id: String,
    val durationMs: Long,
    val isImage: Boolean = false,
)
