package eu.welbevan.beatmotion.data.repository

/** Ein gespeichertes Projekt samt der Prüfung, ob alle Quelldateien noch lesbar sind. */
data class ProjectEntry(val project: SavedProject, val mediaAccessible: Boolean)
