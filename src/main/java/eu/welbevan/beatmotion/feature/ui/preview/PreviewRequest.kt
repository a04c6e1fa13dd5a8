package eu.welbevan.beatmotion.feature.ui.preview

import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.feature.video.Bookends
import eu.welbevan.beatmotion.feature.video.CompositionFactory
import eu.welbevan.beatmotion.feature.video.CutPlan
import eu.welbevan.beatmotion.feature.video.MediaRef

/**
 * Everything a [PreviewController] needs to preview a [plan].
 */
data class PreviewRequest(
    val plan: CutPlan,
    val clips: Map<String, MediaRef>,
    val song: SongInfo?,
    val style: StyleSettings,
    val output: CompositionFactory.Output,
    val bookends: Bookends = Bookends.NONE,
    val clipAudio: Boolean = false,
)
