/*
 * Drives the app's export flow end to end under Robolectric, from the editor's export button
 * through the export screen and its outcomes. The first test swaps the media store and song
 * providers for SlowMedia, whose file opens block on a shared latch and then fail. That lets the
 * test see the running state, cancel it, then release the latch to get a failure. The second test
 * seeds ExportManager's record of an earlier export so that starting the export finishes at once.
 * It then checks sharing and saving a copy of that file.
 */
package eu.welbevan.beatmotion.feature.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.MainActivity
import eu.welbevan.beatmotion.feature.common.Resolution
import eu.welbevan.beatmotion.feature.device.CapabilityCache
import eu.welbevan.beatmotion.feature.video.ExportFingerprint
import eu.welbevan.beatmotion.feature.video.ExportManager
import eu.welbevan.beatmotion.feature.video.ExportOutcome
import eu.welbevan.beatmotion.testing.AppTest
import eu.welbevan.beatmotion.testing.AppTest.addVideosAndSong
import eu.welbevan.beatmotion.testing.AppTest.answerPicker
import eu.welbevan.beatmotion.testing.AppTest.generate
import eu.welbevan.beatmotion.testing.AppTest.screenshot
import eu.welbevan.beatmotion.testing.AppTest.startApp
import eu.welbevan.beatmotion.testing.AppTest.viewModel
import eu.welbevan.beatmotion.testing.AppTest.waitForText
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * Native graphics mode lets screenshot() render real pixels; the qualifiers fix the screen size so
 * layouts and scrolling behave the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExportTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freshApp() {
        AppTest.freshApp()
        AppTest.installMedia()
        // 8 GiB expressed in ShadowStatFs blocks and registered as total, free and available space
        // for the files directory.
        val blocks = ((8L shl 30) / ShadowStatFs.BLOCK_SIZE).toInt()
        // Without this registration the shadow reports no stats for the files directory.
        ShadowStatFs.registerStats(context.filesDir, blocks, blocks, blocks)
    }

    /** The editor's export button opens the export screen with its preset. */
    private fun ActivityScenario<MainActivity>.openExport(): StudioViewModel {
        compose.onNodeWithText("Exportieren").performClick()
        compose.waitForText("Export starten")
        return viewModel()
    }

    @Test
    fun theExportShowsThePresetCancelReturnsToTheSetupAndAFailureShowsItsCause() {
        compose.startApp().use { app ->
            compose.addVideosAndSong(app)
            compose.generate(app)
            // openExport also hands back the view model, so the test can read the preset and plan
            // the screen was built from.
            val vm = app.openExport()
            val state = vm.state.value
            assertEquals(Resolution.P480, state.exportPreset!!.resolution)
            compose.onNodeWithText("480p · empfohlen").assertExists()
            compose.onNodeWithText("852 × 480").assertExists()
            // The screen must show the plan's total length in the same format formatDuration
            // produces.
            compose.onNodeWithText(formatDuration(state.plan!!.totalDurationMs)).assertExists()
            compose.screenshot("export-setup")

            // From here the clips and the song open only when the test says so, and are gone then.
            SlowMedia.opens = CountDownLatch(1)
            // Both authorities get a SlowMedia instance, so every clip and the song read through
            // the blocking openFile. The shared companion latch controls both.
            listOf(MediaStore.AUTHORITY, AppTest.SONG.authority).forEach { Robolectric.setupContentProvider(SlowMedia::class.java, it) }
            compose.onNodeWithText("Export starten").performScrollTo().performClick()
            compose.waitForText("Export läuft …")
            compose.screenshot("export-running")
            // The export is still stuck in openFile, so cancelling here hits a running export.
            compose.onNodeWithText("Abbrechen").performClick()
            compose.waitForText("Export starten")
            // After a cancel the view model keeps no export state, which is why the setup screen
            // with its start button comes back.
            assertNull(vm.state.value.exportState)

            compose.onNodeWithText("Export starten").performScrollTo().performClick()
            compose.waitForText("Export läuft …")
            // Counting down once releases every waiting openFile. Each then throws
            // FileNotFoundException with its URI as the message.
            SlowMedia.opens.countDown()
            // The cause chain down to the missing file.
            compose.waitForText("FileNotFoundException: content://", substring = true)
            compose.onNodeWithText("Export fehlgeschlagen").assertExists()
            compose.screenshot("export-failed")
        }
    }

    /** The device's media store (and the song's documents) with files that open only after [opens]. */
    class SlowMedia : ContentProvider() {
        /**
         * Each open waits on the latch and then always fails, so no export can read a byte from
         * these providers.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            opens.await()
            throw FileNotFoundException("$uri")
        }
        /**
         * The other operations return null or zero rows so the provider never supplies data.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion so both provider instances share one latch; it is replaced at
             * the start of each use.
             */
            lateinit var opens: CountDownLatch
        }
    }

    @Test
    fun anUnchangedCutReusesTheEarlierExportWhichIsSavedAsACopyAndSharedAsAContentUri() {
        compose.startApp().use { app ->
            compose.addVideosAndSong(app)
            compose.generate(app)
            val vm = app.openExport()
            val s = vm.state.value
            // 2048 bytes with the pattern 0, 1, … 127, −128 … repeating. The later byte comparison
            // catches a copy that is short or shifted.
            val video = File(context.filesDir, "exports/BeatMotion_1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
            // Built from the same state fields the app uses for its own export, so the app's
            // lookup finds this record. Changing any of these inputs would give a different
            // fingerprint and a real render.
            val fingerprint = ExportFingerprint.of(s.plan!!, s.clips.associate { it.id to it.uri.toString() }, s.song!!.uri.toString(),
                s.effectiveStyle, s.exportPreset!!, s.bookends, s.projectSettings.slideshowClipAudio)
            runBlocking {
                // A separate ExportManager writes the record. The test expects the app's own
                // manager to find it, so the record must outlive this instance.
                ExportManager(context, CapabilityCache(context))
                    .rememberOutcome(fingerprint, ExportOutcome(Uri.fromFile(video), video.name, 2048, 29_000, "video/avc", 852, 480))
            }
            compose.onNodeWithText("Export starten").performScrollTo().performClick()
            // The done line begins with the file name followed by " · ".
            compose.waitForText("BeatMotion_1.mp4 · ", substring = true)
            compose.screenshot("export-done")

            compose.onNodeWithText("Teilen").performClick()
            app.onActivity {
                // Sharing starts a chooser, and the actual ACTION_SEND intent travels inside it as
                // EXTRA_INTENT.
                val chooser = shadowOf(it).nextStartedActivity
                val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertEquals(
                    Uri.parse("content://eu.welbevan.beatmotion.exports/exports/BeatMotion_1.mp4"),
                    IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java),
                )
                // Infix `and` binds tighter than `!=`, so this tests the read-grant bit.
                assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }

            val target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMovies%2Fkopie.mp4")
            val copy = ByteArrayOutputStream()
            // Bytes the app writes to this document URI land in `copy`.
            shadowOf(context.contentResolver).registerOutputStream(target, copy)
            compose.onNodeWithText("Kopie speichern").performClick()
            // Saving a copy opens a document picker; the test answers it with the target URI.
            app.answerPicker(target)
            compose.waitUntil(20_000) {
                // Each poll drains the main looper so work posted there can run. The poll stops
                // once the view model reports the saved-copy message, or fails after 20 s.
                shadowOf(Looper.getMainLooper()).idle()
                vm.state.value.message == "Kopie gespeichert."
            }
            assertTrue(copy.toByteArray().contentEquals(video.readBytes()))
        }
    }
}
