/*
 * Wraps content in MaterialTheme with one of two fixed color schemes, chosen by a flag that
 * defaults to the system dark-mode setting.
 */
package eu.welbevan.beatmotion.feature.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Violet = Color(0xFF7C4DFF)
private val VioletLight = Color(0xFF9C7BFF)
private val Teal = Color(0xFF00E5C0)
private val Ink = Color(0xFF0E0B14)
private val InkRaised = Color(0xFF1B1030)

/**
 * Most dark roles are set explicitly; any role not named here keeps the darkColorScheme default,
 * and primaryContainer reuses InkRaised.
 */
private val DarkColors = darkColorScheme(
    primary = VioletLight,
    onPrimary = Color(0xFF14082B),
    primaryContainer = InkRaised,
    onPrimaryContainer = Color(0xFFE7DDFF),
    secondary = Teal,
    onSecondary = Color(0xFF00201A),
    background = Ink,
    onBackground = Color(0xFFEDE7F6),
    surface = Color(0xFF16111F),
    onSurface = Color(0xFFEDE7F6),
    surfaceVariant = Color(0xFF241A33),
    onSurfaceVariant = Color(0xFFC9BFD9),
    error = Color(0xFFFF6E6E),
)

/**
 * Only primary and secondary are overridden, so every other light role comes from the
 * lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Violet,
    secondary = Color(0xFF00A98F),
)

/**
 * Passing darkTheme explicitly overrides the system setting.
 */
@Composable
fun BeatMotionTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) = MaterialTheme(
    colorScheme = if (darkTheme) DarkColors else LightColors,
    content = content,
)
