package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas used by the shared-media dialog in BeatMotionApp.
internal object `ComposableSingletons$BeatMotionAppKt` {
    internal val `lambda$490752379`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(490752379, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text("Übernehmen")
        }
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$-1477052547`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1477052547, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text("Abbrechen")
        }
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$-1053616382`: (Composer, Int) -> Unit = composableLambdaInstance(-1053616382, false) { composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text("Geteilte Medien übernehmen?")
        }
    } as (Composer, Int) -> Unit
}
