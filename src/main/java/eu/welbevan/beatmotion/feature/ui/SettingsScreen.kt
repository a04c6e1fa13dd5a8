/*
 * Renders a stateless Compose settings screen. Every value shown comes from the passed
 * StudioUiState, and every user action goes out through a callback, so nothing changes on screen
 * until the caller updates that state. While profiling runs, or no profile exists yet, only a
 * scanning card is shown. Otherwise the screen shows the detected hardware and codecs, override
 * chips, the active strategy, storage used by imported copies, a debug switch and a rescan button.
 * Each override chip builds a new SettingsOverrides from the current one, and CodecRow turns a
 * codec's two flags into a status label.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.feature.common.ExportPresets
import eu.welbevan.beatmotion.feature.common.OnsetAlgorithm
import eu.welbevan.beatmotion.feature.common.PreviewMode
import eu.welbevan.beatmotion.feature.common.Resolution
import eu.welbevan.beatmotion.feature.common.SettingsOverrides
import eu.welbevan.beatmotion.feature.device.DeviceClass
import java.util.Locale

/** Settings & device report: scan results, codecs, adjustable overrides. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    state: StudioUiState,
    onBack: () -> Unit,
    onRescan: () -> Unit,
    onDebugOverlayChange: (Boolean) -> Unit,
    onOverridesChange: (SettingsOverrides) -> Unit,
    onResetOverrides: () -> Unit,
    onReleaseImports: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.SettingsScreen.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletons.SettingsScreen.backIcon)
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.readableScreen(padding),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val profile = state.profile
            // return@Column leaves only the Column content lambda, so every later card and the
            // Rescan button are skipped while scanning. Past this check, profile is smart-cast to
            // non-null for the rest of the lambda.
            if (state.profiling || profile == null) {
                SectionCard(stringResource(R.string.set_scanning)) { ComposableSingletons.SettingsScreen.scanningIndicator() }
                return@Column
            }
            // strategy is the effective configuration, with overrides applied. automatic is what
            // the device would get without them, and overrides holds the user's nullable choices.
            // The sections below read these three values differently.
            val strategy = state.strategy
            val automatic = state.automaticStrategy
            val overrides = state.overrides

            SectionCard(stringResource(R.string.set_detected)) {
                InfoRow(stringResource(R.string.set_device_class), profile.deviceClass.label)
                // The score is formatted with two decimals in the default locale, so the separator
                // follows it: 0.8567 becomes "0.86", or "0,86" in a comma locale.
                InfoRow(stringResource(R.string.set_score), "%.2f".format(Locale.getDefault(), profile.score))
                InfoRow("SoC", profile.socName)
                InfoRow(
                    stringResource(R.string.set_cpu),
                    buildString {
                        append(stringResource(R.string.set_cpu_cores, profile.cpuCores))
                        // The frequency part is appended only for a positive value, so a zero or
                        // negative reading shows just the core count. MHz is divided by 1000.0 to
                        // give GHz, so 2840 becomes "2.84".
                        if (profile.cpuMaxFreqMhz > 0) {
                            append(" · ")
                            append(stringResource(R.string.set_gigahertz, "%.2f".format(Locale.getDefault(), profile.cpuMaxFreqMhz / 1000.0)))
                        }
                    },
                )
                // RAM and free storage, further down, both use one decimal and the same gigabyte
                // string resource.
                InfoRow(
                    stringResource(R.string.set_ram),
                    stringResource(R.string.set_gigabytes, "%.1f".format(Locale.getDefault(), profile.ramTotalGb)),
                )
                InfoRow(stringResource(R.string.set_gpu), profile.gpuRenderer)
                InfoRow(stringResource(R.string.set_android), stringResource(R.string.set_api_level, profile.apiLevel))
                InfoRow(
                    stringResource(R.string.set_screen),
                    stringResource(R.string.set_screen_value, profile.screenDpi, profile.maxRefreshRateHz),
                )
                InfoRow(
                    stringResource(R.string.set_free_storage),
                    stringResource(R.string.set_gigabytes, "%.1f".format(Locale.getDefault(), profile.freeStorageGb)),
                )
                // The export ceiling depends on both the active strategy and the detected codecs.
                // The codec label next to it comes only from strategy.prefersHevc, not from which
                // encoders are present.
                val ceiling = ExportPresets.ceilingFor(strategy, profile.codecs)
                InfoRow(
                    stringResource(R.string.set_max_export),
                    stringResource(R.string.set_max_export_value, ceiling.label, if (strategy.prefersHevc) "H.265" else "H.264"),
                )
            }

            SectionCard(stringResource(R.string.set_codecs)) {
                val codecs = profile.codecs
                // Only H.264 and HEVC pass a real hardware flag.
                CodecRow("H.264 Encoder", codecs.h264Encoder, codecs.h264Hardware)
                CodecRow("H.265 / HEVC Encoder", codecs.hevcEncoder, codecs.hevcHardware)
                // These rows pass false for hardware, so a codec that is present always shows the
                // software label here.
                CodecRow("VP9 Encoder", codecs.vp9Encoder, false)
                CodecRow("VP9 Decoder", codecs.vp9Decoder, false)
                CodecRow("AAC Encoder", codecs.aacEncoder, false)
                CodecRow("Opus Encoder", codecs.opusEncoder, false)
                // A maxEncodeHeight of zero or below is shown as unknown instead of a pixel count.
                InfoRow(
                    stringResource(R.string.set_max_encoder_height),
                    if (codecs.maxEncodeHeight > 0) stringResource(R.string.set_pixels, codecs.maxEncodeHeight) else stringResource(R.string.label_unknown),
                )
                InfoRow(
                    stringResource(R.string.set_play_services),
                    stringResource(if (profile.playServicesAvailable) R.string.set_present else R.string.set_absent),
                )
            }

            // The reset action appears in the card header only while the active strategy reports
            // overrides. It calls onResetOverrides instead of editing the overrides object itself.
            SectionCard(
                stringResource(R.string.set_adjust),
                action = {
                    if (strategy.hasOverrides) {
                        OutlinedButton(onClick = onResetOverrides, content = ComposableSingletons.SettingsScreen.allAutomaticLabel)
                    }
                },
            ) {
                Text(
                    stringResource(R.string.set_adjust_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                // Each OverrideChoice works the same way. The callback receives the chosen value,
                // or null for automatic, and copy replaces just that field, keeping the other
                // overrides. The automatic label for the device class comes from the scanned
                // profile, but for every later choice it comes from the automatic strategy.
                OverrideChoice(
                    label = stringResource(R.string.set_device_class),
                    automaticLabel = profile.deviceClass.label,
                    options = DeviceClass.entries.map { it to it.label },
                    selected = overrides.deviceClass,
                ) { onOverridesChange(overrides.copy(deviceClass = it)) }
                // The option lists are fixed. If the automatic value is not among them, for
                // example 20 fps, only the Auto chip shows that value.
                OverrideChoice(
                    label = stringResource(R.string.set_preview_fps),
                    automaticLabel = stringResource(R.string.set_fps_value, automatic.previewFps),
                    options = listOf(15, 24, 30, 60).map { it to stringResource(R.string.set_fps_value, it) },
                    selected = overrides.previewFps,
                ) { onOverridesChange(overrides.copy(previewFps = it)) }
                OverrideChoice(
                    label = stringResource(R.string.set_preview_resolution),
                    automaticLabel = automatic.previewResolution.label,
                    options = listOf(Resolution.P360, Resolution.P480, Resolution.P720, Resolution.P1080)
                        .map { it to it.label },
                    selected = overrides.previewResolution,
                ) { onOverridesChange(overrides.copy(previewResolution = it)) }
                OverrideChoice(
                    label = stringResource(R.string.set_preview_mode),
                    automaticLabel = automatic.previewMode.label,
                    options = PreviewMode.entries.map { it to it.label },
                    selected = overrides.previewMode,
                ) { onOverridesChange(overrides.copy(previewMode = it)) }
                // Analysis stride options run from coarse to fine: 1000, 500, 250 and 125 ms.
                OverrideChoice(
                    label = stringResource(R.string.set_analysis_grid),
                    automaticLabel = stringResource(R.string.set_ms_value, automatic.analysisStrideMs),
                    options = listOf(1000, 500, 250, 125).map { it to stringResource(R.string.set_ms_value, it) },
                    selected = overrides.analysisStrideMs,
                ) { onOverridesChange(overrides.copy(analysisStrideMs = it)) }
                OverrideChoice(
                    label = stringResource(R.string.set_parallel_clips),
                    automaticLabel = automatic.maxConcurrentAnalysis.toString(),
                    options = listOf(2, 4, 8, 16).map { it to it.toString() },
                    selected = overrides.maxConcurrentAnalysis,
                ) { onOverridesChange(overrides.copy(maxConcurrentAnalysis = it)) }
                OverrideChoice(
                    label = stringResource(R.string.set_beat_analysis),
                    automaticLabel = automatic.onsetAlgorithm.label,
                    options = OnsetAlgorithm.entries.map { it to it.label },
                    selected = overrides.onsetAlgorithm,
                ) { onOverridesChange(overrides.copy(onsetAlgorithm = it)) }
                // Segment targets are Long milliseconds. They are converted with toInt only so
                // they fit the integer format argument of the string resource.
                OverrideChoice(
                    label = stringResource(R.string.set_segment_target),
                    automaticLabel = stringResource(R.string.set_ms_value, automatic.targetSegmentMs.toInt()),
                    options = listOf(700L, 1000L, 1400L, 2000L, 2800L).map { it to stringResource(R.string.set_ms_value, it.toInt()) },
                    selected = overrides.targetSegmentMs,
                ) { onOverridesChange(overrides.copy(targetSegmentMs = it)) }
                // The length options are milliseconds, shown through formatDuration, so 30_000L to
                // 600_000L cover half a minute up to ten minutes.
                OverrideChoice(
                    label = stringResource(R.string.set_max_length),
                    automaticLabel = formatDuration(automatic.maxProjectDurationMs),
                    options = listOf(30_000L, 60_000L, 120_000L, 300_000L, 600_000L)
                        .map { it to formatDuration(it) },
                    selected = overrides.maxProjectDurationMs,
                ) { onOverridesChange(overrides.copy(maxProjectDurationMs = it)) }
                // The export ceiling offers every Resolution entry except P360, while the preview
                // resolution above offers a fixed list of four.
                OverrideChoice(
                    label = stringResource(R.string.set_export_ceiling),
                    automaticLabel = automatic.maxExportResolution.label,
                    options = Resolution.entries
                        .filter { it != Resolution.P360 }
                        .map { it to it.label },
                    selected = overrides.maxExportResolution,
                ) { onOverridesChange(overrides.copy(maxExportResolution = it)) }
                // The error-coloured warning uses the same hasOverrides check as the reset button,
                // so the two appear and disappear together.
                if (strategy.hasOverrides) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.set_override_warning),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            // This card shows the effective strategy, not the chips' selections. Once the caller
            // applies overrides, these values include them, and the device class gains the
            // adjusted suffix.
            SectionCard(stringResource(R.string.set_active)) {
                InfoRow(
                    stringResource(R.string.set_device_class),
                    strategy.deviceClass.label + if (strategy.hasOverrides) stringResource(R.string.set_adjusted_suffix) else "",
                )
                InfoRow(
                    stringResource(R.string.set_preview),
                    stringResource(R.string.set_preview_value, strategy.previewFps, strategy.previewResolution.label),
                )
                InfoRow(stringResource(R.string.set_preview_mode), strategy.previewMode.label)
                // The grid row uses set_grid_value, while the adjust chips format the same stride
                // with set_ms_value.
                InfoRow(stringResource(R.string.set_analysis_grid), stringResource(R.string.set_grid_value, strategy.analysisStrideMs))
                InfoRow(stringResource(R.string.set_parallel_clips), strategy.maxConcurrentAnalysis.toString())
                InfoRow(stringResource(R.string.set_beat_analysis), strategy.onsetAlgorithm.label)
                InfoRow(stringResource(R.string.set_segment_target), stringResource(R.string.set_ms_value, strategy.targetSegmentMs.toInt()))
                InfoRow(stringResource(R.string.set_filters), stringResource(R.string.set_filters_value, strategy.availableGradeCount))
                // Transition labels are joined with joinToString's default separator. An empty
                // list yields an empty value.
                InfoRow(
                    stringResource(R.string.set_transitions),
                    strategy.availableTransitions.map { it.label }.joinToString(),
                )
                InfoRow(stringResource(R.string.set_text_overlays), stringResource(R.string.set_max_value, strategy.maxTextOverlays))
                InfoRow(stringResource(R.string.set_max_length), formatDuration(strategy.maxProjectDurationMs))
            }

            SectionCard(stringResource(R.string.set_cloud_copies)) {
                Text(
                    stringResource(R.string.set_cloud_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                // importBytes is shown through formatFileSize, and the same field decides below
                // whether the release button appears.
                InfoRow(stringResource(R.string.set_used), formatFileSize(state.importBytes))
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.set_cloud_auto),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The release button is hidden when no bytes are in use, so onReleaseImports is
                // offered only when there is something to release.
                if (state.importBytes > 0) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(onClick = onReleaseImports, content = ComposableSingletons.SettingsScreen.releaseNowLabel)
                }
            }

            SectionCard(stringResource(R.string.set_developer)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.set_debug_overlay), style = MaterialTheme.typography.bodyMedium)
                    // The switch is controlled. It shows state.debugOverlay and only reports
                    // changes, so it flips visually only after the caller updates state.
                    Switch(checked = state.debugOverlay, onCheckedChange = onDebugOverlayChange)
                }
            }

            // Rescan is full-width with a fixed 48 dp height and delegates entirely to onRescan.
            // It is reached only when a profile exists, because of the early return above.
            OutlinedButton(
                onClick = onRescan,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                content = ComposableSingletons.SettingsScreen.rescanLabel,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** "Automatic" plus one chip per explicit choice — empty selection = automatic. */
@Composable
private fun <T> OverrideChoice(
    label: String,
    automaticLabel: String,
    options: List<Pair<T, String>>,
    selected: T?,
    onSelect: (T?) -> Unit,
) {
    // Bottom padding separates consecutive choices, since the parent card applies no spacing of
    // its own here.
    Column(Modifier.padding(bottom = 14.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // The chip row scrolls horizontally, so long option lists stay on one line. The scroll
        // position is remembered only for as long as this composable stays in the composition.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The Auto chip is selected exactly when selected is null, and clicking it sends null,
            // which the callers store as "no override".
            FilterChip(
                selected = selected == null,
                onClick = { onSelect(null) },
                label = { Text(stringResource(R.string.set_auto_prefix, automaticLabel)) },
            )
            // Chips are matched by equality. A non-null selected value that is missing from
            // options leaves every chip unselected, including Auto.
            options.forEach { (value, text) ->
                FilterChip(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    label = { Text(text) },
                )
            }
        }
    }
}

/**
 * Turns a codec's presence and hardware flags into one status label and shows it as an InfoRow.
 */
@Composable
private fun CodecRow(name: String, present: Boolean, hardware: Boolean) {
    // Presence is checked first, so an absent codec reads as none even if its hardware flag is
    // true.
    val status = when {
        !present -> stringResource(R.string.set_codec_none)
        hardware -> stringResource(R.string.set_codec_hardware)
        else -> stringResource(R.string.set_codec_software)
    }
    InfoRow(name, status)
}
