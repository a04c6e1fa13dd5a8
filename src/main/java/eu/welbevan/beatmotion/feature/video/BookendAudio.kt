package eu.welbevan.beatmotion.feature.video

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/** Wie sich der Anschnitt-Ton zum Song verhält. */
enum class BookendAudio(@StringRes val labelRes: Int) {
    /** Der Anschnitt-Ton läuft statt des Songs. */
    STATT_SONG(R.string.bookend_audio_instead),
    /** Der Anschnitt-Ton liegt über dem Song. */
    UEBER_SONG(R.string.bookend_audio_over),
    ;

    companion object {
        /**
         * A null name or one that matches no entry falls back to STATT_SONG, so a stored value
         * always yields a mode.
         */
        fun fromName(name: String?): BookendAudio =
            entries.firstOrNull { it.name == name } ?: STATT_SONG
    }
}
