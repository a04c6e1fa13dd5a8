package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.welbevan.beatmotion.R

/**
 * Each content lambda is built once and held here, so callers pass the same instance on every
 * recomposition instead of allocating a new one.
 */
object ComposableSingletons {

    /**
     * The underscore-and-number names would otherwise fail this lint rule.
     */
    @Suppress("ktlint:standard:backing-property-naming")
    object SettingsScreen {

        @JvmField
        internal val lambda_1079149260: @Composable () -> Unit = @Composable {
            // The string is resolved inside the composable, so it follows the current
            // configuration, such as the locale, on each composition.
            Text(stringResource(R.string.set_title))
        }

        @JvmField
        internal val lambda_1703828948: @Composable () -> Unit = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
        }

        @JvmField
        internal val lambda_1976025757: @Composable () -> Unit = @Composable {
            CircularProgressIndicator()
        }

        /**
         * These take a RowScope receiver so they fit Material 3 button content slots.
         */
        @JvmField
        internal val lambda_244221778: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.set_all_automatic))
        }

        @JvmField
        internal val lambda_376566095: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.set_release_now))
        }

        @JvmField
        internal val lambda_1518015981: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.set_rescan))
        }
    }

    @Suppress("ktlint:standard:backing-property-naming")
    object MusicLibraryScreen {

        @JvmField
        internal val lambda_382585644: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.music_title))
        }

        @JvmField
        internal val lambda_516351348: @Composable () -> Unit = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
        }

        @JvmField
        internal val lambda_640284491: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.music_search_hint))
        }

        @JvmField
        internal val lambda_676481267: @Composable () -> Unit = @Composable {
            // A null contentDescription makes accessibility services skip this icon.
            Icon(Icons.Default.Search, contentDescription = null)
        }

        @JvmField
        internal val lambda_271709284: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.music_pick_files))
        }

        @JvmField
        internal val lambda_466342946: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.music_allow_access))
        }

        @JvmField
        internal val lambda_2086694329: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.music_pick_files))
        }
    }
}
