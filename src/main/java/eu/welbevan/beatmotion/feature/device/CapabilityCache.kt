/*
 * Stores device probe results and a few app settings in the DataStore preferences store at
 * context.dataStore. Each read takes one snapshot with first(), and each write goes through a
 * single edit transaction. A stored profile counts only while the API level saved beside it
 * matches the running one.
 */
package eu.welbevan.beatmotion.feature.device

import android.content.Context
import android.os.Build

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import eu.welbevan.beatmotion.feature.common.SettingsOverrides

import kotlinx.coroutines.flow.first

/**
 * Persists the [DeviceProfile] (the probe results) keyed by `Build.VERSION.SDK_INT`. When the OS
 * is upgraded the API level changes, so [readProfile] returns null and the profile has to be
 * probed again.
 */
class CapabilityCache(private val context: Context) {

    suspend fun readProfile(): DeviceProfile? {
        val prefs = context.dataStore.data.first()
        val cachedApi = prefs[KEY_API_LEVEL] ?: return null
        // No level means no profile was ever written; a differing level, such as 33 stored against
        // 34 running, means the OS changed since writing, so both cases return null.
        if (cachedApi != Build.VERSION.SDK_INT) return null
        // A matching level with no JSON, as after clearProfile, also yields null.
        return prefs[KEY_PROFILE]?.let(DeviceProfile::fromJson)
    }

    suspend fun writeProfile(profile: DeviceProfile) {
        // Profile and API level are written in one edit, so they cannot be saved out of step.
        context.dataStore.edit { prefs ->
            prefs[KEY_PROFILE] = profile.toJson()
            prefs[KEY_API_LEVEL] = Build.VERSION.SDK_INT
        }
    }

    /** Clear the cached profile so it is probed again. */
    suspend fun clearProfile() {
        // Only the JSON is removed and the API level key stays, so readProfile then returns null
        // at the profile lookup.
        context.dataStore.edit { prefs -> prefs.remove(KEY_PROFILE) }
    }

    /**
     * Returns false until a value has been written.
     */
    suspend fun readOnboardingDone(): Boolean =
        context.dataStore.data.first()[KEY_ONBOARDING_DONE] ?: false

    suspend fun writeOnboardingDone(done: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_ONBOARDING_DONE] = done }
    }

    suspend fun readDebugOverlay(): Boolean =
        context.dataStore.data.first()[KEY_DEBUG_OVERLAY] ?: false

    suspend fun writeDebugOverlay(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_DEBUG_OVERLAY] = enabled }
    }

    /** Per-field user overrides. Empty by default. */
    suspend fun readOverrides(): SettingsOverrides {
        val json = context.dataStore.data.first()[KEY_OVERRIDES] ?: return SettingsOverrides.NONE
        return SettingsOverrides.fromJson(json)
    }

    suspend fun writeOverrides(overrides: SettingsOverrides) {
        // Empty overrides remove the key, so readOverrides returns NONE without parsing JSON.
        context.dataStore.edit { prefs ->
            if (overrides.isEmpty) prefs.remove(KEY_OVERRIDES)
            else prefs[KEY_OVERRIDES] = overrides.toJson()
        }
    }

    /** Last export payload JSON, or null if none is stored. */
    suspend fun readLastExport(): String? = context.dataStore.data.first()[KEY_LAST_EXPORT]

    suspend fun writeLastExport(json: String?) {
        // Passing null deletes the stored export.
        context.dataStore.edit { prefs ->
            if (json == null) prefs.remove(KEY_LAST_EXPORT) else prefs[KEY_LAST_EXPORT] = json
        }
    }

    /**
     * These key names are what is stored on disk; renaming one drops its saved value.
     */
    private companion object {
        val KEY_PROFILE = stringPreferencesKey("profile_json")
        val KEY_API_LEVEL = intPreferencesKey("profile_api_level")
        val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val KEY_DEBUG_OVERLAY = booleanPreferencesKey("debug_overlay")
        val KEY_OVERRIDES = stringPreferencesKey("settings_overrides")
        val KEY_LAST_EXPORT = stringPreferencesKey("last_export")
    }
}
