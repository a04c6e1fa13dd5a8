package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.BeatMotionApplication
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.common.RenderStrategies
import eu.welbevan.beatmotion.feature.common.WorkService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** View model owning the device profile, the plan and export state. */
class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val container: AppContainer = (application as BeatMotionApplication).container
    private fun str(@androidx.annotation.StringRes id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    private val context: Context
        get() = getApplication()

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    /**
     * Nullable because the Cancel callback may fire before any plan or export starts. Cancelling
     * null does nothing.
     */
    private var planJob: Job? = null
    private var exportJob: Job? = null
    private var planRotation = 0

    init {
        // Re-plans whenever a planning-relevant part of the state changes noticeably.
        viewModelScope.launch {
            // The StateFlow emits its current value on collection, so this plans once at start.
            // Afterwards only planning fields that fail sameEnoughAs trigger a re-plan, and
            // changes to message or importBytes never do.
            _state
                .map { Notice(it.animation, it.rotationScale, it.rotationFps, it.rotateMethod, it.overrides) }
                .distinctUntilChanged { old, new -> old.sameEnoughAs(new) }
                .collect { replan() }
        }

        // A foreground-service Cancel tap cancels the running plan and export.
        WorkService.onCancelRequested = {
            planJob?.cancel()
            exportJob?.cancel()
        }

        viewModelScope.launch {
            // Release any import a killed session left behind, then record how much
            // space the remaining imports use.
            container.mediaImport.cleanup(container.projectRepository.referencedUris())
            // Copying inside update keeps fields that other coroutines changed meanwhile.
            _state.update {
                it.copy(importBytes = container.mediaImport.usedBytes())
            }
        }

        // Device profile: cached from a previous session, or measured now and cached.
        viewModelScope.launch {
            val cache = container.capabilityCache
            val cached = cache.readProfile()
            val onboarded = cache.readOnboardingDone()
            val debug = cache.readDebugOverlay()
            val overrides = cache.readOverrides()
            // Measures only when nothing is cached and stores the result, so later sessions skip
            // profiling.
            val profile = cached ?: container.deviceProfiler.profile().also { cache.writeProfile(it) }
            _state.update {
                it.copy(
                    rescanning = false,
                    profile = profile,
                    overrides = overrides,
                    strategies = RenderStrategies.resolve(profile, overrides),
                    automatic = RenderStrategies.automaticFor(profile),
                    onboardingDone = onboarded,
                    debugOverlay = debug,
                )
            }
        }
    }

    fun completeOnboarding() {
        // State changes first so the UI reacts at once. Persisting happens afterwards in the
        // background.
        _state.update { it.copy(onboardingDone = true) }
        viewModelScope.launch { container.capabilityCache.writeOnboardingDone(true) }
    }

    /** Re-measures the device from scratch: fresh probes, fresh device class and
     *  strategies, replacing the cached profile. Overrides survive — they're
     *  Settings, not measurements. */
    fun rescanDevice() {
        viewModelScope.launch {
            _state.update { it.copy(rescanning = true) }
            // Clearing first means a profiler run that throws leaves no cache behind, so the next
            // session measures again.
            container.capabilityCache.clearProfile()
            val profile = container.deviceProfiler.profile()
            container.capabilityCache.writeProfile(profile)
            _state.update {
                it.copy(
                    rescanning = false,
                    profile = profile,
                    strategies = RenderStrategies.resolve(profile, it.overrides),
                    automatic = RenderStrategies.automaticFor(profile),
                    message = str(R.string.msg_profile_redetected, profile.deviceClass.label),
                )
            }
        }
    }
}
