package eu.welbevan.beatmotion.feature.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.beatmotion.AppContainer
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.model.BookendSettings
import eu.welbevan.beatmotion.data.model.TargetLength
import eu.welbevan.beatmotion.feature.common.RenderStrategies
import eu.welbevan.beatmotion.feature.common.SettingsOverrides
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.ImageOverlaySpec
import eu.welbevan.beatmotion.feature.effects.KenBurnsStyle
import eu.welbevan.beatmotion.feature.effects.OverlaySpec
import eu.welbevan.beatmotion.feature.effects.TextOverlaySpec
import eu.welbevan.beatmotion.feature.effects.TransitionStyle
import eu.welbevan.beatmotion.feature.effects.VisualEffect
import eu.welbevan.beatmotion.feature.video.SlideshowLength
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var container: AppContainer

    private val _state = MutableStateFlow(StudioUiState())

    fun updateOverrides(overrides: SettingsOverrides) {
        // Captured before the update so the strategy that resolve() produces can be compared with
        // the previous one.
        val before = _state.value.strategy
        // Every override change drops any previous export result, even when the strategy ends up
        // identical.
        _state.update { state ->
            state.copy(
                overrides = overrides,
                strategy = RenderStrategies.resolve(state.profile, overrides),
                exportResult = null,
            )
        }
        // Persisting runs asynchronously; container must be initialised before any override, debug
        // or image-overlay call.
        viewModelScope.launch { container.capabilityCache.writeOverrides(overrides) }
        val after = _state.value.strategy
        // Only segment length or maximum duration changes affect the current plan.
        if (after.targetSegmentMs != before.targetSegmentMs || after.maxProjectDurationMs != before.maxProjectDurationMs) {
            regeneratePlan(rotate = false)
        }
    }

    /**
     * Goes through updateOverrides, so the reset is persisted and may regenerate the plan.
     */
    fun resetOverrides() = updateOverrides(SettingsOverrides.NONE)

    fun setDebugOverlay(enabled: Boolean) {
        _state.update { it.copy(debugOverlay = enabled) }
        viewModelScope.launch { container.capabilityCache.writeDebugOverlay(enabled) }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }
    fun consumePlanCreated() = _state.update { it.copy(planCreated = false) }

    fun setColorGrade(grade: ColorGrade) = _state.update {
        it.copy(style = it.style.copy(colorGrade = grade))
    }

    fun setTransition(transition: TransitionStyle) = _state.update {
        it.copy(style = it.style.copy(transition = transition))
    }

    fun setKenBurns(style: KenBurnsStyle) = _state.update {
        it.copy(style = it.style.copy(kenBurns = style))
    }

    fun setVisualEffect(effect: VisualEffect) = _state.update {
        it.copy(style = it.style.copy(visualEffect = effect))
    }

    fun setEffectIntensity(intensity: Float) = _state.update {
        it.copy(style = it.style.copy(effectIntensity = intensity.coerceIn(0f, 1f)))
    }

    fun addTextOverlay() = addOverlay {
        // Ids come from the clock; overlays added in the same millisecond share an id and are then
        // updated or removed together.
        TextOverlaySpec(id = "text_${System.currentTimeMillis()}", text = str(R.string.overlay_default_text))
    }

    fun addImageOverlay(uri: Uri, displayName: String) {
        // Access is persisted even when the overlay limit then rejects the add.
        container.projectRepository.persistAccess(uri)
        addOverlay {
            ImageOverlaySpec(
                id = "image_${System.currentTimeMillis()}",
                uri = uri.toString(),
                label = displayName,
            )
        }
    }

    private fun addOverlay(factory: () -> OverlaySpec) {
        _state.update { state ->
            if (state.style.overlays.size >= state.strategy.maxTextOverlays) {
                state.copy(message = str(R.string.msg_overlay_limit, state.strategy.maxTextOverlays))
            } else {
                // update may rerun this lambda under contention, so factory can be invoked more
                // than once.
                state.copy(style = state.style.copy(overlays = state.style.overlays + factory()))
            }
        }
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    fun updateOverlay(spec: OverlaySpec) = _state.update { state ->
        state.copy(
            style = state.style.copy(
                overlays = state.style.overlays.map { if (it.id == spec.id) spec else it },
            ),
        )
    }

    fun removeOverlay(id: String) = _state.update { state ->
        state.copy(style = state.style.copy(overlays = state.style.overlays.filterNot { it.id == id }))
    }

    fun setTargetLength(length: TargetLength) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(targetLength = length)) }
        regeneratePlan(rotate = false)
    }

    fun setAudioStart(startMs: Long?) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(audioStartMs = startMs)) }
        regeneratePlan(rotate = false)
    }

    fun setSlideshowLength(mode: SlideshowLength) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(slideshowLength = mode)) }
        regeneratePlan(rotate = false)
    }

    fun setSlidePerItemMs(ms: Long) {
        // Clamped to 1–10 s, e.g. 500 becomes 1_000 and 12_000 becomes 10_000.
        _state.update { it.copy(projectSettings = it.projectSettings.copy(slidePerItemMs = ms.coerceIn(1_000, 10_000))) }
        regeneratePlan(rotate = false)
    }

    /**
     * Unlike the other project settings, this does not regenerate the plan; intro and outro
     * changes do not either.
     */
    fun setSlideshowClipAudio(enabled: Boolean) {
        _state.update { it.copy(projectSettings = it.projectSettings.copy(slideshowClipAudio = enabled)) }
    }

    fun updateIntro(change: (BookendSettings) -> BookendSettings) = _state.update {
        it.copy(projectSettings = it.projectSettings.copy(intro = change(it.projectSettings.intro)))
    }

    fun updateOutro(change: (BookendSettings) -> BookendSettings) = _state.update {
        it.copy(projectSettings = it.projectSettings.copy(outro = change(it.projectSettings.outro)))
    }
}
