package eu.welbevan.beatmotion.feature.audio

/** Komplette Stück-Analyse: Beat-Raster + Energieverlauf. */
data class SongAnalysis(
    val grid: BeatGrid,
    val energy: EnergyProfile,
)
