/*
 * Provides the export screen's title, back icon and button labels as lambdas created once with the
 * object; each resolves its text from string resources at composition time, so the wording follows
 * the current locale.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.welbevan.beatmotion.R

// Shared composable lambdas used by the export screen's top bar and buttons.
internal object ExportScreenSingletons {
    /**
     * Without a RowScope receiver it fits plain slots such as a top bar title.
     */
    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.export_title))
    }

    /**
     * The content description reuses the back action string, so screen readers announce this icon
     * with the same wording as backLabel.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }

    /** The RowScope receiver lets these fill a button's content slot. */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.export_done))
    }

    internal val saveCopyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.export_save_copy))
    }

    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_share))
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_back))
    }

    internal val startLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.export_start))
    }
}
