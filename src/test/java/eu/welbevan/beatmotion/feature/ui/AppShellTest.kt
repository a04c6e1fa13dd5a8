package eu.welbevan.beatmotion.feature.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.MainActivity
import eu.welbevan.beatmotion.testing.AppTest
import eu.welbevan.beatmotion.testing.AppTest.VIDEO_A
import eu.welbevan.beatmotion.testing.AppTest.VIDEO_B
import eu.welbevan.beatmotion.testing.AppTest.screenshot
import eu.welbevan.beatmotion.testing.AppTest.startApp
import eu.welbevan.beatmotion.testing.AppTest.waitForText
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

/** What BeatMotionApp adds around the screens: media shared from other apps, the debug overlay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freshApp() {
        AppTest.freshApp()
        AppTest.installMedia()
    }

    @Test
    fun sharedVideosAreAskedForDismissingAddsNothingTakingAddsThemAsClips() {
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(VIDEO_A, VIDEO_B))
        val app = Robolectric.buildActivity(MainActivity::class.java, share).setup()
        val vm = ViewModelProvider(app.get())[StudioViewModel::class.java]
        compose.waitForText("Los geht's")
        compose.onNodeWithText("Geteilte Medien übernehmen?").assertDoesNotExist()
        compose.onNodeWithText("Los geht's").performClick()
        compose.waitForText("Geteilte Medien übernehmen?")
        compose.onNodeWithText("Abbrechen").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Geteilte Medien übernehmen?").assertDoesNotExist()
        // Taking would have started reading at once.
        assertEquals(null, vm.state.value.work)
        assertEquals(emptyList<Any>(), vm.state.value.clips)

        // Shared again while the app is open.
        app.newIntent(share)
        compose.waitForText("Geteilte Medien übernehmen?")
        compose.screenshot("shared-media")
        compose.onNodeWithText("Übernehmen").performClick()
        // The view model's work resumes on the main looper: let it run while waiting.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.state.value.clips.map { it.uri } == listOf(VIDEO_A, VIDEO_B)
        }
        compose.onNodeWithText("Geteilte Medien übernehmen?").assertDoesNotExist()
        app.pause().stop().destroy()
    }

    @Test
    fun theDebugOverlayShowsTheMonitorsValuesWhileSwitchedOn() {
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        compose.startApp().use {
            compose.onNodeWithContentDescription("Einstellungen").performClick()
            compose.waitForText("Debug-Anzeige")
            // The monitor counts frames with a callback that posts itself again each frame. Robolectric
            // delivers a frame at once (moving its clock), so the main looper would never run idle:
            // here frames wait for the clock, and the clock runs at real speed on its own thread.
            ShadowChoreographer.setPaused(true)
            val clock = Executors.newSingleThreadScheduledExecutor()
            clock.scheduleAtFixedRate({ ShadowSystemClock.advanceBy(Duration.ofMillis(16)) }, 16, 16, TimeUnit.MILLISECONDS)
            try {
                compose.onNode(isToggleable()).performScrollTo().performClick()
                compose.waitForText("Aufgabe: Leerlauf")
                // Measured once a second.
                compose.waitForText("/ 3072 MB", substring = true)
                compose.screenshot("debug-overlay")
                compose.onNode(isToggleable()).performClick()
                compose.waitForIdle()
                compose.onNodeWithText("Aufgabe: Leerlauf").assertDoesNotExist()
            } finally {
                clock.shutdownNow()
            }
        }
    }
}
