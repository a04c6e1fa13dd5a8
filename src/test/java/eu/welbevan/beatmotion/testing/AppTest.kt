package eu.welbevan.beatmotion.testing

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.MainActivity
import eu.welbevan.beatmotion.feature.device.dataStore
import eu.welbevan.beatmotion.feature.ui.StudioViewModel
import java.io.File
import kotlinx.coroutines.runBlocking

/** Starting the app in tests as a user starts it: MainActivity, with a fresh preferences store. */
object AppTest {
    /** The preferences store lives as long as the test JVM: each test starts from an empty one. */
    fun clearPreferences(): Unit = runBlocking {
        ApplicationProvider.getApplicationContext<android.content.Context>().dataStore.edit { it.clear() }
        Unit
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun ActivityScenario<MainActivity>.viewModel(): StudioViewModel {
        lateinit var vm: StudioViewModel
        onActivity { vm = ViewModelProvider(it)[StudioViewModel::class.java] }
        return vm
    }

    /** Writes what the screen shows to target/screenshots/[name].png. */
    fun ComposeTestRule.screenshot(name: String) {
        val bitmap = onRoot().captureToImage().asAndroidBitmap()
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
