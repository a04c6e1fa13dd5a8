/*
 * Export video formats, each pairing a display label with an Android codec MIME type.
 */
package eu.welbevan.beatmotion.feature.common

import android.media.MediaFormat

enum class VideoFormat(val label: String, val mimeType: String) {
    H264("MP4 / H.264", MediaFormat.MIMETYPE_VIDEO_AVC),
    HEVC("MP4 / H.265 (HEVC)", MediaFormat.MIMETYPE_VIDEO_HEVC),
}
