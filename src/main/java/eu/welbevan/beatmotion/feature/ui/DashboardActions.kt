/*
 * Groups fifteen event callbacks into one immutable value, so a caller can hand a screen a single
 * argument instead of separate lambdas; it holds no logic of its own.
 */
package eu.welbevan.beatmotion.feature.ui

import android.net.Uri
import eu.welbevan.beatmotion.data.model.TargetLength
import eu.welbevan.beatmotion.data.repository.ProjectEntry
import eu.welbevan.beatmotion.feature.video.SlideshowLength

/**
 * As a data class, two instances are equal only when every lambda reference they hold is equal.
 */
data class DashboardActions(
    val onVideosPicked: (List<Uri>) -> Unit,
    val onVideoDocumentsPicked: (List<Uri>) -> Unit,
    val onImagesPicked: (List<Uri>, Boolean) -> Unit,
    val onSongPicked: (Uri) -> Unit,
    val onOpenMusicLibrary: () -> Unit,
    val onRemoveClip: (String) -> Unit,
    val onTargetLengthChange: (TargetLength) -> Unit,
    val onAudioStartChange: (Long?) -> Unit,
    val onSlideshowLengthChange: (SlideshowLength) -> Unit,
    val onSlidePerItemChange: (Long) -> Unit,
    val onSlideshowClipAudioChange: (Boolean) -> Unit,
    val onGenerate: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onLoadProject: (ProjectEntry) -> Unit,
    val onDeleteProject: (String) -> Unit,
)
