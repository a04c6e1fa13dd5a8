/*
 * Hosts the whole UI: the state of one StudioViewModel decides what is shown, and each screen
 * reports user actions back as view-model calls. The current Screen is saveable local state.
 * LaunchedEffects keyed on state flags move between screens: finished onboarding leaves the
 * splash, and a freshly created plan opens the editor and is then consumed. Messages appear once
 * as a snackbar. Back leads to the dashboard, except from export, which returns to the editor.
 * Media shared from another app is offered in a dialog once the splash is passed.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.welbevan.beatmotion.data.repository.MusicLibraryRepository
import eu.welbevan.beatmotion.data.repository.VideoRepository

/**
 * The app's root: one [StudioViewModel], navigation over [Screen], messages as a snackbar, the
 * question whether to take [sharedMedia] from another app, and the debug overlay.
 */
@Composable
fun BeatMotionApp(
    vm: StudioViewModel = viewModel(),
    sharedMedia: SharedMedia? = null,
    onSharedMediaHandled: () -> Unit = {},
) {
    // A snapshot for this composition; callbacks that run later, such as leaveExport, read
    // vm.state.value to see the current value.
    val state by vm.state.collectAsState()
    // Saveable, so the open screen survives configuration changes and restored state; a fresh
    // start begins at SPLASH.
    var screen by rememberSaveable { mutableStateOf(Screen.SPLASH) }
    // Remembered, so the host and any snackbar it shows survive recomposition.
    val snackbar = remember { SnackbarHostState() }

    // Onboarding read from the cache (or just completed) leaves the splash.
    LaunchedEffect(state.onboardingDone) {
        // Only from SPLASH: onboardingDone turning true later never pulls the user off another
        // screen.
        if (state.onboardingDone && screen == Screen.SPLASH) screen = Screen.DASHBOARD
    }
    LaunchedEffect(state.planCreated) {
        if (state.planCreated) {
            screen = Screen.EDITOR
            // Resets the flag, so the next generated plan flips the key to true again and reruns
            // this effect.
            vm.consumePlanCreated()
        }
    }
    LaunchedEffect(state.message) {
        // A null message ends the effect at once; consuming sets the key back to null, which also
        // lands here.
        val message = state.message ?: return@LaunchedEffect
        // Consumed once shown: consuming first changes the key and cancels the snackbar at once.
        snackbar.showSnackbar(message)
        vm.consumeMessage()
    }
    // Leaving the export drops a finished or failed result (an unchanged cut is reused on the
    // next start); a running export goes on in the background.
    val leaveExport = {
        if (vm.state.value.exportState !is ExportUiState.Running) vm.clearExportState()
        screen = Screen.EDITOR
    }
    // Disabled on SPLASH and DASHBOARD, so back there falls through to the system and leaves the
    // activity.
    BackHandler(enabled = screen != Screen.SPLASH && screen != Screen.DASHBOARD) {
        // Export goes through leaveExport to apply its rule for results; settings, music library
        // and editor all return to the dashboard.
        if (screen == Screen.EXPORT) leaveExport() else screen = Screen.DASHBOARD
    }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            // Exactly one screen per Screen value; the overlay and snackbar below are drawn over
            // it in the same Box.
            when (screen) {
                Screen.SPLASH -> SplashScreen(state, onStart = vm::completeOnboarding)
                Screen.SETTINGS -> {
                    // Keyed on Unit, so it runs each time this branch enters composition: every
                    // visit to settings refreshes the import usage.
                    LaunchedEffect(Unit) { vm.refreshImportUsage() }
                    SettingsScreen(
                        state = state,
                        onBack = { screen = Screen.DASHBOARD },
                        onRescan = vm::rescanDevice,
                        onDebugOverlayChange = vm::setDebugOverlay,
                        onOverridesChange = vm::updateOverrides,
                        onResetOverrides = vm::resetOverrides,
                        onReleaseImports = vm::releaseImports,
                    )
                }
                Screen.DASHBOARD -> {
                    // Same pattern: the project list is reloaded on every return to the dashboard.
                    LaunchedEffect(Unit) { vm.refreshProjects() }
                    // Videos and songs arrive on separate callbacks for gallery picks and document
                    // picks; the music library only switches the screen.
                    DashboardScreen(
                        state,
                        DashboardActions(
                            onVideosPicked = vm::onVideosPicked,
                            onVideoDocumentsPicked = vm::onVideoDocumentsPicked,
                            onImagesPicked = vm::onImagesPicked,
                            onSongPicked = vm::onSongDocumentPicked,
                            onOpenMusicLibrary = { screen = Screen.MUSIK },
                            onRemoveClip = vm::removeClip,
                            onTargetLengthChange = vm::setTargetLength,
                            onAudioStartChange = vm::setAudioStart,
                            onSlideshowLengthChange = vm::setSlideshowLength,
                            onSlidePerItemChange = vm::setSlidePerItemMs,
                            onSlideshowClipAudioChange = vm::setSlideshowClipAudio,
                            onGenerate = vm::generatePlan,
                            onOpenSettings = { screen = Screen.SETTINGS },
                            onLoadProject = vm::loadProject,
                            onDeleteProject = vm::deleteProject,
                        ),
                    )
                }
                Screen.MUSIK -> {
                    // Taken from the composition so the repository can be built from the
                    // application context and not hold the activity.
                    val context = LocalContext.current
                    // One repository is kept while this branch stays composed. Choosing a track or
                    // file hands it to the view model and goes straight back to the dashboard.
                    MusicLibraryScreen(
                        library = remember { MusicLibraryRepository(context.applicationContext) },
                        onBack = { screen = Screen.DASHBOARD },
                        onTrackChosen = { vm.onSongPicked(it); screen = Screen.DASHBOARD },
                        onFilePicked = { vm.onSongDocumentPicked(it); screen = Screen.DASHBOARD },
                    )
                }
                Screen.EDITOR -> {
                    // Needed to build a VideoRepository that looks up the display name of an image
                    // overlay.
                    val context = LocalContext.current
                    // The export preset is ensured before the export screen opens. Moving a
                    // segment converts a target index into an offset: from 2 to 5 calls
                    // moveSegment(2, 3).
                    EditorScreen(
                        state,
                        EditorActions(
                            onBack = { screen = Screen.DASHBOARD },
                            onRegenerate = vm::regeneratePlan,
                            onExport = { vm.ensureExportPreset(); screen = Screen.EXPORT },
                            onSaveProject = { vm.saveProject(it.orEmpty()) },
                            onGradeChange = vm::setColorGrade,
                            onTransitionChange = vm::setTransition,
                            onKenBurnsChange = vm::setKenBurns,
                            onEffectChange = vm::setVisualEffect,
                            onEffectIntensityChange = vm::setEffectIntensity,
                            onAspectChange = vm::setOutputAspect,
                            onFillModeChange = vm::setFillMode,
                            onPresetChosen = vm::applyPreset,
                            onDynamicMixChange = vm::setDynamicMix,
                            onClipBeatsChange = vm::setClipBeats,
                            onImageBeatsChange = vm::setImageBeats,
                            onUpdateBookend = { isIntro, b -> if (isIntro) vm.updateIntro { b } else vm.updateOutro { b } },
                            onBookendVideoPicked = { isIntro, uri -> vm.setBookendVideo(uri, isIntro) },
                            onBookendAudioPicked = { isIntro, uri -> vm.setBookendAudio(uri, isIntro) },
                            onAddTextOverlay = vm::addTextOverlay,
                            // The overlay is named by the file's display name; the MIME type is not needed.
                            onAddImageOverlay = { uri, _ -> vm.addImageOverlay(uri, VideoRepository(context).displayName(uri) ?: uri.toString()) },
                            onUpdateOverlay = vm::updateOverlay,
                            onRemoveOverlay = vm::removeOverlay,
                            onMoveSegment = { from, to -> vm.moveSegment(from, to - from) },
                            onRemoveSegment = vm::removeSegment,
                            onSetSegmentLength = vm::setSegmentLength,
                            onSetSegmentSourceStart = vm::setSegmentSourceStart,
                            onSetSegmentCrop = vm::setSegmentCrop,
                            onSetSegmentKenBurns = vm::setSegmentKenBurns,
                            onReplaceSegmentClip = vm::replaceSegmentClip,
                        ),
                    )
                }
                // Back and Done both go through leaveExport, so they drop a result the same way.
                Screen.EXPORT -> ExportScreen(
                    state = state,
                    onBack = leaveExport,
                    onStart = vm::startExport,
                    onCancel = vm::cancelExport,
                    onDone = leaveExport,
                    onSaveCopy = vm::saveExportCopy,
                    onResolutionChange = vm::setExportResolution,
                    onFormatChange = vm::setExportFormat,
                    onAspectChange = vm::setOutputAspect,
                    onFillModeChange = vm::setFillMode,
                )
            }
            // Drawn after the screen, so it sits above it in the top-end corner, below the top bar
            // area.
            if (state.debugOverlay) {
                DebugOverlay(
                    targetFps = state.strategy.previewFps,
                    activeTask = state.work?.label,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 8.dp),
                )
            }
            // Declared last in the Box, so snackbars are drawn above the screen and the overlay.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }

    // Shared media waits until the splash is passed; taking it leads to the dashboard.
    if (sharedMedia != null && screen != Screen.SPLASH) {
        // Dismissing, tapping outside and cancelling all just call onSharedMediaHandled, dropping
        // the items. The caller clears sharedMedia, which removes this dialog.
        AlertDialog(
            onDismissRequest = onSharedMediaHandled,
            confirmButton = {
                TextButton(
                    onClick = {
                        when (sharedMedia) {
                            is SharedMedia.Song -> vm.onSongPicked(sharedMedia.uri)
                            is SharedMedia.Videos -> vm.onVideosPicked(sharedMedia.uris)
                            // Shared uris carry only a passing grant: nothing to persist.
                            is SharedMedia.Images -> vm.onImagesPicked(sharedMedia.uris, persist = false)
                        }
                        screen = Screen.DASHBOARD
                        onSharedMediaHandled()
                    },
                    content = BeatMotionAppSingletons.acceptLabel,
                )
            },
            dismissButton = { TextButton(onClick = onSharedMediaHandled, content = BeatMotionAppSingletons.cancelLabel) },
            title = BeatMotionAppSingletons.title,
        )
    }
}
