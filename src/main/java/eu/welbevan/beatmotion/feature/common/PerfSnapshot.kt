package eu.welbevan.beatmotion.feature.common

/** Momentaufnahme der Leistungswerte: Ø-FPS, RAM, freier Speicher und aktuelle Aufgabe. */
data class PerfSnapshot(
    val fps: Int = 0,
    val targetFps: Int = 0,
    val usedRamMb: Long = 0,
    val totalRamMb: Long = 0,
    val freeStorageGb: Double = 0.0,
    val activeTask: String = "Leerlauf",
)
