package eu.welbevan.beatmotion.feature.ui

import android.net.Uri

import eu.welbevan.beatmotion.data.repository.LibraryTrack

/**
 * Click handler of a track row: passes the track's uri to onTrackChosen.
 */
internal class TrackChosenAction(
    private val onTrackChosen: (Uri) -> Unit,
    private val track: LibraryTrack,
) : () -> Unit {
    /**
     * track.uri is read on each click, not when the action is constructed.
     */
    override fun invoke() = onTrackChosen(track.uri)
}
