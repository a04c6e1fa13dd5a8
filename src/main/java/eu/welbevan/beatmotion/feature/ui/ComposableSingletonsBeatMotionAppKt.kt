package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the shared-media dialog in BeatMotionApp.
internal object `ComposableSingletons$BeatMotionAppKt` {
    internal val `lambda$490752379`: @Composable RowScope.() -> Unit = {
        Text("Übernehmen")
    }

    internal val `lambda$-1477052547`: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val `lambda$-1053616382`: @Composable () -> Unit = {
        Text("Geteilte Medien übernehmen?")
    }
}
