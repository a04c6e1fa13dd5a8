package eu.welbevan.beatmotion.feature.ui

import android.net.Uri
import eu.welbevan.beatmotion.data.model.BookendSettings
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.KenBurnsStyle
import eu.welbevan.beatmotion.feature.effects.OverlaySpec
import eu.welbevan.beatmotion.feature.effects.StylePreset
import eu.welbevan.beatmotion.feature.effects.TransitionStyle
import eu.welbevan.beatmotion.feature.effects.VisualEffect
import eu.welbevan.beatmotion.feature.video.KenBurnsMove

/** The editor's callbacks, grouped in one object instead of passed as many individual lambdas. */
data class EditorActions(
    val onBack: () -> Unit,
    val onRegenerate: () -> Unit,
    val onExport: () -> Unit,
    val onSaveProject: (String?) -> Unit,
    val onGradeChange: (ColorGrade) -> Unit,
    val onTransitionChange: (TransitionStyle) -> Unit,
    val onKenBurnsChange: (KenBurnsStyle) -> Unit,
    val onEffectChange: (VisualEffect) -> Unit,
    val onEffectIntensityChange: (Float) -> Unit,
    val onAspectChange: (OutputAspect) -> Unit,
    val onFillModeChange: (FillMode) -> Unit,
    val onPresetChosen: (StylePreset) -> Unit,
    val onDynamicMixChange: (Boolean) -> Unit,
    val onClipBeatsChange: (Int?) -> Unit,
    val onImageBeatsChange: (Int?) -> Unit,
    val onUpdateBookend: (isIntro: Boolean, BookendSettings) -> Unit,
    val onBookendVideoPicked: (isIntro: Boolean, uri: Uri) -> Unit,
    val onBookendAudioPicked: (isIntro: Boolean, uri: Uri) -> Unit,
    val onAddTextOverlay: () -> Unit,
    val onAddImageOverlay: (uri: Uri, mime: String?) -> Unit,
    val onUpdateOverlay: (OverlaySpec) -> Unit,
    val onRemoveOverlay: (String) -> Unit,
    val onMoveSegment: (from: Int, to: Int) -> Unit,
    val onRemoveSegment: (Int) -> Unit,
    val onSetSegmentLength: (index: Int, beats: Int) -> Unit,
    val onSetSegmentSourceStart: (index: Int, startMs: Long) -> Unit,
    val onSetSegmentCrop: (index: Int, zoom: Float, panX: Float) -> Unit,
    val onSetSegmentKenBurns: (index: Int, move: KenBurnsMove?) -> Unit,
    val onReplaceSegmentClip: (index: Int, clipId: String) -> Unit,
)
