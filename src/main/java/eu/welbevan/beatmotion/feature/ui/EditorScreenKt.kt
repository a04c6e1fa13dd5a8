/*
 * Provides fixed composable lambdas for the titles, icons and button labels of an editor screen,
 * its bookend and overlay controls and a save dialog. Each property is created once on the object,
 * so every caller gets the same lambda instance. The string resources are looked up only when a
 * lambda runs inside a composition, so the text follows the current locale and configuration.
 * Lambdas with a RowScope receiver fit row-based slots such as button content, and the plain ones
 * fit slots such as a title or an icon.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import eu.welbevan.beatmotion.R

internal object EditorScreenKt {
val editorTitle: @Composable () -> Unit = { Text(stringResource(R.string.editor_title)) }
/**
 * The resource string becomes the icon's content description, which is what screen readers
 * announce for an icon-only control.
 */
val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back)) }
val saveButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_save)) }
/**
 * The icon's content description is null because the Text beside it already labels the control, so
 * the label is not announced twice.
 */
val recalcButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Refresh, null); Text(stringResource(R.string.editor_recalc)) }
val exportButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.export_title)) }
/**
 * The arrows come from the AutoMirrored set, so they flip in right-to-left layouts while the
 * earlier and later meanings stay with the strings.
 */
val moveEarlierIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.editor_move_earlier)) }
val moveLaterIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.editor_move_later)) }
val deleteCutIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, stringResource(R.string.editor_delete_cut)) }
val cadenceAutoText: @Composable () -> Unit = { Text(stringResource(R.string.style_cadence_auto)) }
val pickVideoButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.bookend_pick_video)) }
val clearBookendButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.bookend_clear)) }
val pickAudioButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.bookend_pick_audio)) }
val ownAudioButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.bookend_audio_own)) }
val overlayRemoveIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, stringResource(R.string.overlay_remove)) }
/**
 * As with the recalculate button, the Add icon is decorative and the text carries the label.
 */
val addTextButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, null); Text(stringResource(R.string.overlay_add_text)) }
val addImageButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, null); Text(stringResource(R.string.overlay_add_image)) }
val overlayTextHintText: @Composable () -> Unit = { Text(stringResource(R.string.overlay_text_hint)) }
val saveTitle: @Composable () -> Unit = { Text(stringResource(R.string.save_title)) }
val saveName: @Composable () -> Unit = { Text(stringResource(R.string.save_name)) }
/**
 * Resolves the same action_save string as saveButtonLabel, so changing that resource changes both
 * buttons.
 */
val saveTextButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_save)) }
val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
}
