package eu.welbevan.beatmotion.feature.ui

/**
 * The screens BeatMotionApp navigates between.
 */
internal enum class Screen {
    SPLASH,
    DASHBOARD,
    EDITOR,
    EXPORT,
    SETTINGS,
    MUSIK
}
