/*
 * Holds the fixed composable pieces of two screens as fields of nested objects, so each lambda is
 * built once when its object is first used and the same instance is returned on every later read.
 * Each lambda only shows a string resource as text, an icon or a progress indicator, and screens
 * pass them in as slot content. Lambdas typed with a RowScope receiver can only be called from
 * slots that supply that scope.
 */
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

object ComposableSingletons {

    /**
     * Settings screen pieces: title, backIcon and scanningIndicator take no receiver, while the
     * three labels need a RowScope.
     */
    object SettingsScreen {

        @JvmField
        internal val title: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.set_title))
        }

        @JvmField
        internal val backIcon: @Composable () -> Unit = @Composable {
            // The back icon's content description comes from a string resource, so accessibility
            // services can announce it.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
        }

        @JvmField
        internal val scanningIndicator: @Composable () -> Unit = @Composable {
            CircularProgressIndicator()
        }

        @JvmField
        internal val allAutomaticLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.set_all_automatic))
        }

        @JvmField
        internal val releaseNowLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.set_release_now))
        }

        @JvmField
        internal val rescanLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.set_rescan))
        }
    }

    /**
     * Music library screen pieces, laid out the same way as SettingsScreen.
     */
    object MusicLibraryScreen {

        @JvmField
        internal val title: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.music_title))
        }

        @JvmField
        internal val backIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
        }

        @JvmField
        internal val searchHint: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.music_search_hint))
        }

        @JvmField
        internal val searchIcon: @Composable () -> Unit = @Composable {
            // A null content description marks this icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Default.Search, contentDescription = null)
        }

        /**
         * Shows the same string resource as pickFilesLabel but is a separate lambda instance.
         */
        @JvmField
        internal val noAccessPickFilesLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.music_pick_files))
        }

        @JvmField
        internal val allowAccessLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.music_allow_access))
        }

        @JvmField
        internal val pickFilesLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.music_pick_files))
        }
    }
}
