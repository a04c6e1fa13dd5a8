package eu.welbevan.beatmotion.feature.video

/** Wie die Länge einer Diashow ohne Song bestimmt wird: je Bild oder als Gesamtlänge. */
enum class SlideshowLength {
    PRO_BILD,
    GESAMT,
    ;

    companion object {
        fun fromName(name: String?): SlideshowLength = entries.firstOrNull { it.name == name } ?: PRO_BILD
    }
}
