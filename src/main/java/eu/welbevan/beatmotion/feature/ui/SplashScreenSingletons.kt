/*
 * Supplies one composable lambda that renders the localized start label inside a row-scoped slot.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.welbevan.beatmotion.R

/** Content of the splash screen's start button. */
internal object SplashScreenSingletons {
    /**
     * Being held in an object, each use gets the same lambda instance.
     */
    val startLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.splash_start))
    }
}
