/*
 * Gives the process one lazily built AppContainer, created on first access.
 */
package eu.welbevan.beatmotion

import android.app.Application

class BeatMotionApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
