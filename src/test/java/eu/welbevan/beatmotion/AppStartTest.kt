/*
 * Drives the real MainActivity under Robolectric with native graphics on a fixed phone-sized
 * screen, then checks the first-start splash, the notification permission request, the device
 * profile shown in settings and a manual device-class choice. Each test launches the activity
 * twice, and the second launch shows what the app kept from the first. AppTest supplies the shared
 * helpers used here: waiting for text, reaching the view model and taking screenshots.
 */
package eu.welbevan.beatmotion

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.testing.AppTest
import eu.welbevan.beatmotion.testing.AppTest.screenshot
import eu.welbevan.beatmotion.testing.AppTest.viewModel
import eu.welbevan.beatmotion.testing.AppTest.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs before each test, so the two launches inside one test share whatever state the app
     * keeps between them.
     */
    @Before
    fun freshApp() {
        AppTest.freshApp()
    }

    /**
     * The value is in bytes: shl 30 multiplies by 2^30, so 2 becomes 2147483648. Robolectric's
     * ActivityManager shadow reports it as the device's total memory, which the app's profiling
     * reads.
     */
    private fun setRam(gb: Long) {
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = gb shl 30 })
    }

    /**
     * Uses the default locale, so the decimal separator matches what the screen shows. In an
     * English locale, 12.0 gives "12.0 GB".
     */
    private fun gigabytes(gb: Double) = "%.1f GB".format(java.util.Locale.getDefault(), gb)

    @Test
    fun firstStartProfilesAsksForNotificationsAndStartLeadsToTheDashboardLaterStartsSkipTheSplash() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.waitForText("Los geht's")
            // Only the first launch asks for permission, and the request holds exactly
            // POST_NOTIFICATIONS.
            app.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList()) }
            val profile = app.viewModel().state.value.profile!!
            compose.onNodeWithText("Geräteklasse: ${profile.deviceClass.label}").assertExists()
            compose.screenshot("splash")
            compose.onNodeWithText("Los geht's").performClick()
            compose.waitForText("Noch keine Videos oder Fotos")
            compose.screenshot("dashboard-empty")
        }
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.waitForText("Noch keine Videos oder Fotos")
            app.onActivity { assertEquals(null, shadowOf(it).lastRequestedPermission) }
            compose.onNodeWithText("Los geht's").assertDoesNotExist()
            assertEquals(true, app.viewModel().state.value.onboardingDone)
        }
    }

    @Test
    fun settingsShowsTheProfileRescanReplacesItAndAnOverrideSurvivesARestart() {
        setRam(2)
        // Declared outside both launches so the second launch can check that the same class was
        // kept.
        lateinit var other: DeviceClass
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.waitForText("Los geht's")
            compose.onNodeWithText("Los geht's").performClick()
            compose.onNodeWithContentDescription("Einstellungen").performClick()
            compose.waitForText("Erkanntes Gerät")
            compose.onNodeWithText(gigabytes(2.0)).assertExists()
            val before = app.viewModel().state.value.profile!!

            // Changing the reported memory while the activity runs means only a rescan can bring
            // the new value onto the screen.
            setRam(12)
            compose.onNodeWithText("Gerät neu prüfen").performScrollTo().performClick()
            compose.waitForText(gigabytes(12.0))
            assertNotEquals(before.ramTotalGb, app.viewModel().state.value.profile!!.ramTotalGb)

            // The rescan's message would cover the chip: the snackbar goes first.
            compose.mainClock.advanceTimeBy(5_000)
            // Picks any class other than the detected one, so the click is a real change.
            other = DeviceClass.entries.first { it != app.viewModel().state.value.profile!!.deviceClass }
            compose.onNodeWithText(other.label).performScrollTo().performClick()
            compose.waitUntil { app.viewModel().state.value.strategy.deviceClass == other }
            compose.screenshot("settings")
        }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.waitUntil(20_000) { !app.viewModel().state.value.profiling }
            assertEquals(other, app.viewModel().state.value.strategy.deviceClass)
        }
    }
}
