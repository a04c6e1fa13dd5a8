/*
 * Keeps the dialog's title and its accept and cancel button labels as object-level lambdas,
 * created once, so every use gets the same fixed German text.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the shared-media dialog in BeatMotionApp.
internal object BeatMotionAppSingletons {
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text("Übernehmen")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val title: @Composable () -> Unit = {
        Text("Geteilte Medien übernehmen?")
    }
}
