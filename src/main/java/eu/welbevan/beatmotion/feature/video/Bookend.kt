package eu.welbevan.beatmotion.feature.video

/**
 * Ein Anschnitt vor (Intro) oder hinter (Outro) dem eigentlichen Projekt.
 */
data class Bookend(
    /** Das Clip-Material, Video oder Foto. */
    val videoRef: MediaRef,
    /**
     * Optionale Tonspur zum Intro/Outro-Clip. `null` heißt: es gilt der Ton des Videos
     * selbst — ohne extra Dateiauswahl.
     */
    val audioRef: MediaRef? = null,
    val durationMs: Long,
    val audioMode: BookendAudio = BookendAudio.STATT_SONG,
    /** Weicher Übergang zum eigentlichen Projekt. `0` heißt: schneller Cut. */
    val crossfadeMs: Long = 0L,
) {
    /** Überblendung, begrenzt auf höchstens die halbe Anschnitt-Länge. */
    val effectiveCrossfadeMs: Long
        get() = Bookends.clampCrossfade(crossfadeMs, durationMs)

    /**
     * Laufzeit auf der Gesamtzeitachse: die Überblendung liegt innerhalb der gewählten
     * Länge, verlängert das Anschnitt-Ende also nicht.
     */
    val trackDurationMs: Long
        get() = Bookends.trackDuration(durationMs, crossfadeMs)

    /** Ob der Anschnitt eine hörbare Tonspur mitbringt. */
    val hasAudio: Boolean
        get() = audioRef != null || !videoRef.isImage

    /**
     * Welche Datei den Anschnitt-Ton liefert. Eine eigene Tonspur geht vor, sonst der Ton
     * des Videos selbst — bei Fotos aber nicht, dort gibt es nichts zu hören.
     */
    val audioSource: MediaRef?
        get() = audioRef ?: videoRef.takeIf { !it.isImage }
}
