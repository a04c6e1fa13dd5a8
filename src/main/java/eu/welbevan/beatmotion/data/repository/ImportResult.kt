package eu.welbevan.beatmotion.data.repository

import android.net.Uri

/** Ergebnis von [MediaImportRepository.importIfRemote]. */
sealed interface ImportResult {
    /** Lokal lesbare Quelle: die Original-URI oder die Kopie im App-Speicher. */
    data class Ready(val uri: Uri) : ImportResult

    data class Failed(val displayName: String, val reason: String) : ImportResult
}
