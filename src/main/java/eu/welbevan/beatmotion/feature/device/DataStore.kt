package eu.welbevan.beatmotion.feature.device

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store (profile, onboarding, overrides, debug overlay, last export). */
internal val Context.dataStore by preferencesDataStore(name = "einstellungen")
