package eu.welbevan.beatmotion.feature.effects

/**
 * Zeitachse als Abstand zum ersten Bild. media3 rechnet mit absoluten
 * Zeitstempeln; die Animationen brauchen aber den Abstand zum Start.
 *
 * Der Nullpunkt wird neu gesetzt, sobald ein Zeitstempel vor dem bisherigen
 * Nullpunkt liegt.
 */
class RelativeClock {
    /**
     * MIN_VALUE means no frame seen yet, so the first timestamp becomes the origin.
     */
    private var originUs = Long.MIN_VALUE

    fun relativeUs(presentationTimeUs: Long): Long {
        // An earlier timestamp resets the origin, so the result is never negative.
        if (originUs == Long.MIN_VALUE || presentationTimeUs < originUs) {
            originUs = presentationTimeUs
        }
        return presentationTimeUs - originUs
    }
}
