package eu.welbevan.beatmotion.feature.ui

/**
 * Private at top level, so only code in this file can use these screens.
 */
private enum class Screen {
    SPLASH,
    DASHBOARD,
    EDITOR,
    EXPORT,
    SETTINGS,
    MUSIK
}
