package eu.welbevan.beatmotion.testing

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.MainActivity
import eu.welbevan.beatmotion.feature.device.dataStore
import eu.welbevan.beatmotion.feature.ui.StudioViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Starting the app in tests as a user starts it: MainActivity, with a fresh preferences store. */
object AppTest {
    /**
     * A test's app as on a fresh install. The preferences store and the view-model factory are
     * process-wide and outlive a test's Application: empty the one, drop the other's old app.
     */
    fun freshApp() {
        runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().dataStore.edit { it.clear() } }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) = try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { screenshot("DBG-" + text.take(12)); throw e }

    fun ActivityScenario<MainActivity>.viewModel(): StudioViewModel {
        lateinit var vm: StudioViewModel
        onActivity { vm = ViewModelProvider(it)[StudioViewModel::class.java] }
        return vm
    }

    /**
     * Writes what the screen shows to target/screenshots/[name].png. With a SurfaceView on screen
     * (the editor's preview) captureToImage takes Robolectric's UiAutomation path, which needs
     * Java 21: then the window is drawn directly.
     */
    fun ComposeTestRule.screenshot(name: String) {
        val bitmap = runCatching { onRoot().captureToImage().asAndroidBitmap() }.getOrElse {
            val view = (onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    val VIDEO_A: Uri = Uri.parse("content://media/external/video/media/11")
    val VIDEO_B: Uri = Uri.parse("content://media/external/video/media/12")
    val SONG: Uri = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7")

    /** Two videos (8 s red, 12 s blue) and a 128 BPM click track of 40 s, as the device's shadows serve them. */
    fun installMedia() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        TestMedia.installVideo(context, VIDEO_A, 8_000, Color.rgb(200, 60, 60))
        TestMedia.installVideo(context, VIDEO_B, 12_000, Color.rgb(60, 90, 200))
        TestMedia.installSong(context, SONG, TestMedia.clickTrack(bpm = 128.0, firstBeatMs = 300, durationMs = 40_000))
    }

    /** Answers the picker the app started last with [uris]. */
    fun ActivityScenario<MainActivity>.answerPicker(vararg uris: Uri) = onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            if (uris.size == 1) data = uris[0]
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** First start, with notifications allowed (else their request is the first started activity): past the splash to the dashboard. */
    fun ComposeTestRule.startApp(): ActivityScenario<MainActivity> {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val app = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Los geht's")
        onNodeWithText("Los geht's").performClick()
        waitForText("Clips")
        return app
    }

    /** Adds both videos from the gallery and the song from files, as a user does on the dashboard. */
    fun ComposeTestRule.addVideosAndSong(app: ActivityScenario<MainActivity>) {
        onNodeWithText("Galerie").performClick()
        app.answerPicker(VIDEO_A, VIDEO_B)
        waitUntil(20_000) { app.viewModel().state.value.clips.size == 2 }
        onNodeWithText("Musikbibliothek").performScrollTo()
        onAllNodesWithText("Aus Dateien")[1].performClick()
        app.answerPicker(SONG)
        waitUntil(20_000) { app.viewModel().state.value.waveform != null }
    }

    /** Generate on the dashboard; waits for the plan and for the editor it opens. */
    fun ComposeTestRule.generate(app: ActivityScenario<MainActivity>) {
        onNodeWithText("Automatisch schneiden").performScrollTo().performClick()
        waitUntil(60_000) { app.viewModel().state.value.let { it.plan != null && it.work == null && !it.planCreated } }
        waitForIdle()
    }
}
