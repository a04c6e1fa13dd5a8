/*
 * Turns the feature enums' string resource ids into display text for the Compose UI. Each property
 * reads the enum's labelRes or hintRes and resolves it with stringResource, so it can be read only
 * inside a composable. cutLengthLabel works differently: it takes a plain count of eighths and
 * hands the current Context to CutLength.label, which builds the text.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import eu.welbevan.beatmotion.data.model.TargetLength
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OnsetAlgorithm
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.common.PreviewMode
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.KenBurnsStyle
import eu.welbevan.beatmotion.feature.effects.OverlayAnimation
import eu.welbevan.beatmotion.feature.effects.OverlayFont
import eu.welbevan.beatmotion.feature.effects.OverlayPosition
import eu.welbevan.beatmotion.feature.effects.Pace
import eu.welbevan.beatmotion.feature.effects.PresetGroup
import eu.welbevan.beatmotion.feature.effects.StylePreset
import eu.welbevan.beatmotion.feature.effects.TransitionStyle
import eu.welbevan.beatmotion.feature.effects.VisualEffect
import eu.welbevan.beatmotion.feature.video.CutLength

/**
 * Localized labels and hints for the feature enums, resolved from their string resources.
 */
val ColorGrade.label: String
    @Composable get() = stringResource(labelRes)

val TransitionStyle.label: String
    @Composable get() = stringResource(labelRes)

val VisualEffect.label: String
    @Composable get() = stringResource(labelRes)

val KenBurnsStyle.label: String
    @Composable get() = stringResource(labelRes)

val OverlayPosition.label: String
    @Composable get() = stringResource(labelRes)

val OverlayFont.label: String
    @Composable get() = stringResource(labelRes)

val OverlayAnimation.label: String
    @Composable get() = stringResource(labelRes)

val PresetGroup.label: String
    @Composable get() = stringResource(labelRes)

val Pace.label: String
    @Composable get() = stringResource(labelRes)

val StylePreset.label: String
    @Composable get() = stringResource(labelRes)

/**
 * StylePreset and FillMode each expose a hint alongside their label, and each hint is resolved
 * from its own hintRes.
 */
val StylePreset.hint: String
    @Composable get() = stringResource(hintRes)

val TargetLength.label: String
    @Composable get() = stringResource(labelRes)

val OnsetAlgorithm.label: String
    @Composable get() = stringResource(labelRes)

val PreviewMode.label: String
    @Composable get() = stringResource(labelRes)

val FillMode.label: String
    @Composable get() = stringResource(labelRes)

val FillMode.hint: String
    @Composable get() = stringResource(hintRes)

val OutputAspect.hint: String
    @Composable get() = stringResource(hintRes)

/** Localized label for a cut length given in eighths. */
@Composable
fun cutLengthLabel(eighths: Int): String {
    // CutLength.label takes a Context rather than a resource id, so the composition's current
    // Context is read here, which is why this function must be @Composable.
    val context = LocalContext.current
    // The eighths count is passed through unchanged, and any conversion of it to text happens
    // inside CutLength.label.
    return CutLength.label(context, eighths)
}
