/*
 * Tests the editor after a fresh app has had media added and a cut generated. The tests check the
 * timeline (moving, lengthening, deleting and dragging cuts), style presets against a chosen
 * colour grade, and text overlays under the device's limit. The last test covers the composition
 * preview's error and saving a project under a name. Each test runs inside editor, which does the
 * setup, and reads results from the view model state.
 */
package eu.welbevan.beatmotion.feature.ui

import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import eu.welbevan.beatmotion.MainActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.feature.common.PreviewMode
import eu.welbevan.beatmotion.feature.common.SettingsOverrides
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.KenBurnsStyle
import eu.welbevan.beatmotion.testing.AppTest
import eu.welbevan.beatmotion.testing.AppTest.addVideosAndSong
import eu.welbevan.beatmotion.testing.AppTest.generate
import eu.welbevan.beatmotion.testing.AppTest.screenshot
import eu.welbevan.beatmotion.testing.AppTest.startApp
import eu.welbevan.beatmotion.testing.AppTest.viewModel
import eu.welbevan.beatmotion.testing.AppTest.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The editor as a user reaches it: two videos and a song on the dashboard, generated. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshApp() {
        AppTest.freshApp()
        AppTest.installMedia()
    }

    /**
     * Setup runs inside startApp.use, so the activity is closed after each test body, even when
     * the body fails.
     */
    private fun editor(test: (ActivityScenario<MainActivity>) -> Unit) =
        compose.startApp().use { app ->
            compose.addVideosAndSong(app)
            compose.generate(app)
            test(app)
        }

    @Test
    fun theTimelineListsTheCutsAndMovesDeletesAndLengthensThem() = editor { app ->
        fun cuts() = app.viewModel().state.value.plan!!.segments.map { it.clipId to it.eighths }
        val before = cuts()
        compose.onNodeWithText("Schnitte: ${before.size} · ", substring = true).assertExists()
        compose.onNodeWithText("#2 ", substring = true).performClick()
        compose.onNodeWithContentDescription("Nach vorne").performClick()
        // Moving cut #2 forward swaps the first two cuts and leaves the rest in place.
        assertEquals(listOf(before[1], before[0]) + before.drop(2), cuts())
        compose.onNodeWithText("Schnitt 1").assertExists()
        compose.onNodeWithText("2 Beats").performScrollTo().performClick()
        // "2 Beats" sets the selected cut, now first, to 16 eighths, so this test expects 8
        // eighths per beat.
        assertEquals(before[1].first to 16, cuts()[0])
        compose.screenshot("editor-timeline")
        compose.onNodeWithContentDescription("Schnitt löschen").performScrollTo().performClick()
        // Deleting removes the selected cut, which was before[1], and leaves before[0] followed by
        // the rest.
        assertEquals(listOf(before[0]) + before.drop(2), cuts())

        // A drag over three steps moves the first cut three places; the others keep their order.
        fun sources() = app.viewModel().state.value.plan!!.segments.map { it.clipId to it.sourceStartMs }
        val order = sources()
        // The swipe covers 3.5 steps of 48 dp each over 600 ms; the extra half step makes sure it
        // goes past the third step.
        compose.onNodeWithText("#1 ", substring = true).performTouchInput { swipe(centerLeft, centerLeft + Offset(3.5f * 48.dp.toPx(), 0f), 600) }
        // The first cut ends up fourth, and the cuts it passed move up by one; this needs at least
        // four segments.
        assertEquals(order.subList(1, 4) + order[0] + order.drop(4), sources())
    }

    @Test
    fun aPresetAndAColourGradeChangeTheEffectiveStyle() = editor { app ->
        compose.onNodeWithText("Stil").performClick()
        compose.onNodeWithText("House").performClick()
        compose.waitForText("Vorlage aktiv")
        // The House preset is expected to turn on Ken Burns zooming in.
        assertEquals(KenBurnsStyle.ZOOM_HINEIN, app.viewModel().state.value.effectiveStyle.kenBurns)
        compose.screenshot("editor-style")
        compose.onNodeWithText("Schwarzweiß").performScrollTo().performClick()
        assertEquals(ColorGrade.SCHWARZWEISS, app.viewModel().state.value.effectiveStyle.grade)
        // Choosing a grade by hand switches the preset label to the user's own selection.
        compose.onNodeWithText("Eigene Auswahl").assertExists()
    }

    @Test
    fun aTextOverlayIsAddedDraggedAndRemovedWithinTheDevicesLimit() = editor { app ->
        fun overlays() = app.viewModel().state.value.style.overlays
        compose.onNodeWithText("Text").performClick()
        compose.onNodeWithText("Text hinzufügen").performClick()
        // The snackbar stays a few seconds: the clock stands still while it is looked for.
        compose.mainClock.autoAdvance = false
        // The second add goes over this device's limit of one overlay.
        compose.onNodeWithText("Text hinzufügen").performClick()
        // With the clock stopped, the test moves it 500 ms by hand so the snackbar has appeared
        // but has not timed out.
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("Auf diesem Gerät sind höchstens 1 Einblendungen möglich.").assertExists()
        compose.mainClock.autoAdvance = true
        // The limit held, so exactly one overlay exists.
        val added = overlays().single()
        // The first "Neuer Text" is the handle over the preview.
        compose.onAllNodesWithText("Neuer Text")[0].performTouchInput { swipe(center, center - Offset(0f, 150f)) }
        compose.waitForIdle()
        // Dragging the handle up by 150 px must raise anchorY by more than 0.25, so anchorY grows
        // as the handle moves up.
        assertTrue(overlays().single().anchorY > added.anchorY + 0.25f)
        compose.screenshot("editor-text")
        compose.onNodeWithContentDescription("Einblendung entfernen").performClick()
        assertTrue(overlays().isEmpty())
    }

    /** At w411dp-h891dp a dialog with a text field never gets idle under Robolectric: default screen here. */
    @Test
    @Config(qualifiers = "xxhdpi")
    fun theCompositionPreviewShowsItsErrorAndAProjectSavedUnderANameIsListed() = editor { app ->
        app.onActivity { app.viewModel().updateOverrides(SettingsOverrides(previewMode = PreviewMode.COMPOSITION)) }
        compose.waitForText("Vorschau mit Effekten")
        // Instead of playing, the composition preview shows an error code text that starts with
        // ERROR_CODE_.
        compose.waitForText("ERROR_CODE_", substring = true)
        compose.onNodeWithText("Speichern").performClick()
        compose.onNodeWithText("Name").performTextInput("Sommerclip")
        // The dialog's confirm button also reads "Speichern", so the last of those nodes is the
        // one clicked.
        compose.onAllNodesWithText("Speichern").onLast().performClick()
        compose.waitUntil(20_000) { app.viewModel().state.value.projects.isNotEmpty() }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back on the dashboard, the newly saved project is listed by its name.
        compose.waitForText("Sommerclip")
    }
}
