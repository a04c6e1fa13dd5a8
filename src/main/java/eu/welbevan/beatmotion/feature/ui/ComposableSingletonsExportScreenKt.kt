package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import eu.welbevan.beatmotion.R

// Shared composable lambdas used by the export screen's top bar and buttons.
internal object `ComposableSingletons$ExportScreenKt` {
    /**
     * Each value is one fixed instance, so callers pass the same lambda every time and their
     * content slot can stay skippable.
     */
    internal val `lambda$75913954`: (Composer, Int) -> Unit = composableLambdaInstance(75913954, false) { composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            // Skipping still advances past this group so the slot table stays aligned with the
            // previous composition.
            composer.skipToGroupEnd()
        } else {
            // Labels come from string resources, so they are resolved again when the
            // configuration, such as the locale, changes.
            Text(stringResource(R.string.export_title))
        }
    } as (Composer, Int) -> Unit

    internal val `lambda$1176781698`: (Composer, Int) -> Unit = composableLambdaInstance(1176781698, false) { composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            // The description lets accessibility services announce the icon. The auto-mirrored
            // arrow flips in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back),
            )
        }
    } as (Composer, Int) -> Unit

    /**
     * The RowScope receiver is unused, but the 17 mask still checks its flag together with the
     * force bit.
     */
    internal val `lambda$-1910671939`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1910671939, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text(stringResource(R.string.export_done))
        }
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1587996411`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1587996411, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text(stringResource(R.string.export_save_copy))
        }
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1596909412`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1596909412, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text(stringResource(R.string.action_share))
        }
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$-88144770`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-88144770, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            // This uses the same R.string.action_back as the top-bar icon's description, so both
            // change together.
            Text(stringResource(R.string.action_back))
        }
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$299470580`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(299470580, false) { _: RowScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        } else {
            Text(stringResource(R.string.export_start))
        }
    } as (RowScope, Composer, Int) -> Unit
}
