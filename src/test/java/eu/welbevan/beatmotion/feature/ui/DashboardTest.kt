/*
 * Drives the whole app from the dashboard with Compose UI tests under Robolectric, using native
 * graphics at a fixed screen size. The tests cover adding media and generating a cut, and
 * cancelling a running analysis through its foreground notification. They also build and play a
 * photo slideshow without a song, save, load and delete a project, and pick a song from the
 * device's music library. Each test starts from a fresh app with media installed. Results are read
 * from the activity's view model state as well as from the screen. Because work runs outside the
 * test thread, the tests poll with waitUntil instead of asserting at once.
 */
package eu.welbevan.beatmotion.feature.ui

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.data.model.ProjectSettings
import eu.welbevan.beatmotion.data.model.TargetLength
import eu.welbevan.beatmotion.data.repository.MusicLibraryRepositoryTest
import eu.welbevan.beatmotion.data.repository.ProjectRepository
import eu.welbevan.beatmotion.data.repository.SavedProject
import eu.welbevan.beatmotion.feature.common.WorkService
import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.testing.AppTest
import eu.welbevan.beatmotion.testing.AppTest.SONG
import eu.welbevan.beatmotion.testing.AppTest.VIDEO_A
import eu.welbevan.beatmotion.testing.AppTest.VIDEO_B
import eu.welbevan.beatmotion.testing.AppTest.addVideosAndSong
import eu.welbevan.beatmotion.testing.AppTest.answerPicker
import eu.welbevan.beatmotion.testing.AppTest.generate
import eu.welbevan.beatmotion.testing.AppTest.screenshot
import eu.welbevan.beatmotion.testing.AppTest.startApp
import eu.welbevan.beatmotion.testing.AppTest.viewModel
import eu.welbevan.beatmotion.testing.AppTest.waitForText
import eu.welbevan.beatmotion.testing.TestMedia
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freshApp() {
        // The app is reset before the media is installed, so each test sees only its own data.
        AppTest.freshApp()
        AppTest.installMedia()
    }

    @Test
    fun videosAndSongFillTheDashboardGenerateOpensTheEditorAndAClipCanBeRemoved() {
        // use closes the activity scenario when the block ends, even if an assertion fails.
        compose.startApp().use { app ->
            compose.addVideosAndSong(app)
            compose.onNodeWithText("Testbeat").assertExists()
            // When the waveform placeholder text is gone, the song's waveform has been computed.
            compose.onNodeWithText("Wellenform wird berechnet …").assertDoesNotExist()
            compose.screenshot("dashboard")

            compose.generate(app)
            val state = app.viewModel().state.value
            assertTrue(state.plan!!.segments.isNotEmpty())
            // The test song is expected to come out at 128 bpm, within 1.5.
            assertEquals(128f, state.beatGrid!!.bpm, 1.5f)
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Back leads from the editor to the dashboard, which shows the detected tempo rounded
            // to a whole number.
            compose.waitForText("${state.beatGrid!!.bpm.roundToInt()} BPM erkannt")

            compose.onAllNodesWithContentDescription("Clip entfernen")[0].performClick()
            compose.waitUntil { app.viewModel().state.value.clips.map { it.uri } == listOf(VIDEO_B) }
            // Removing a clip also drops the generated plan, so no plan is left that refers to the
            // removed clip.
            assertEquals(null, app.viewModel().state.value.plan)
        }
    }

    @Test
    fun aRunningAnalysisShowsTheWorkNotificationWhoseCancelStopsIt() {
        compose.startApp().use { app ->
            compose.addVideosAndSong(app)
            // The song's decoding now waits, so the analysis is still running when Cancel comes.
            val decoding = CountDownLatch(1)
            // The song is installed again with a latch as its gate, so decoding blocks until the
            // latch is counted down.
            TestMedia.installSong(context, SONG, TestMedia.clickTrack(bpm = 128.0, firstBeatMs = 300, durationMs = 40_000), gate = decoding)
            // Old started services are cleared, so the next one recorded comes from the click
            // below.
            shadowOf(context as Application).clearStartedServices()
            compose.onNodeWithText("Automatisch schneiden").performScrollTo().performClick()
            // The system starts the service the app asked for; its Cancel comes back as a service intent.
            compose.waitUntil { shadowOf(context as Application).peekNextStartedService() != null }
            val started = shadowOf(context as Application).nextStartedService
            // The service is built with the intent the app started it with, created, and given its
            // first start command with start id 1.
            val service = Robolectric.buildService(WorkService::class.java, started).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals("Song wird analysiert", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Abbrechen", notification.actions[0].title)
            // A type it runs as that the manifest doesn't declare makes startForeground throw on a device.
            val declared = context.packageManager.getServiceInfo(ComponentName(context, WorkService::class.java), 0).foregroundServiceType
            // Every bit of the type the service runs as must also be declared. For example,
            // declared 0b11 and running 0b01 gives 0b11 and 0b01 = 0b01, which passes; running
            // 0b100 would give 0 and fail.
            assertEquals(service.foregroundServiceType, declared and service.foregroundServiceType)
            // The Cancel action's saved intent is delivered as a second start command (start id 2)
            // while decoding is still blocked, so the cancel reaches a running analysis.
            service.onStartCommand(shadowOf(notification.actions[0].actionIntent).savedIntent, 0, 2)
            // Only after the cancel is decoding released, so the work can end and clear its state.
            decoding.countDown()

            compose.waitUntil { app.viewModel().state.value.work == null }
            assertEquals(null, app.viewModel().state.value.plan)
            // After the cancel there is no work and no plan, and the generate button is enabled
            // again.
            compose.onNodeWithText("Automatisch schneiden").assertIsEnabled()
        }
    }

    @Test
    fun withoutASongPhotosBecomeASlideshowOfTheChosenTotalLength() {
        val photos = listOf(Color.YELLOW, Color.GREEN).mapIndexed { i, color ->
            // Files: Robolectric serves a content uri only as a stream, the preview's players need a file descriptor.
            Uri.fromFile(File(context.cacheDir, "foto${30 + i}.jpg")).also { TestMedia.installImage(context, it, color) }
        }
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        // A 1 GB low-RAM device is set up, so the device class is expected to be BUDGET, as
        // asserted below.
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1L shl 30 })
        activityManager.setIsLowRamDevice(true)
        compose.startApp().use { app ->
            compose.onNodeWithText("Fotos").performClick()
            app.answerPicker(*photos.toTypedArray())
            compose.waitForText("Diashow")
            compose.onNodeWithText("15 s").performClick()
            compose.onNodeWithText("Gesamt").performScrollTo().performClick()
            // With the total length set to 15 s, the result shows 0:15.
            compose.onNodeWithText("Ergebnis: 0:15").assertExists()
            compose.screenshot("dashboard-slideshow")
            compose.onNodeWithText("Diashow erstellen").performScrollTo().performClick()
            compose.waitUntil(20_000) { app.viewModel().state.value.plan != null }
            val plan = app.viewModel().state.value.plan!!
            // Two photos share 15 s evenly, so 15000 / 2 = 7500 ms each.
            assertEquals(listOf(7_500L, 7_500L), plan.segments.map { it.durationMs })
            // Each photo is used once, but their order is not fixed, so the clip ids are compared
            // as sets.
            assertEquals(photos.map { it.toString() }.toSet(), plan.segments.map { it.clipId }.toSet())
            // A budget device previews with two players: without a song the pictures keep the time.
            assertEquals(DeviceClass.BUDGET, app.viewModel().state.value.strategy.deviceClass)
            // Reads the position label, whose text has the form "current / 0:15".
            fun shown() = compose.onNodeWithText(" / 0:15", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            fun yellowShown(): Boolean {
                var pixel = 0
                app.onActivity { pixel = (it.findViewById<ImageView>(androidx.media3.ui.R.id.exo_image).drawable as BitmapDrawable).bitmap.getPixel(0, 0) }
                // This samples the top-left pixel of the player's image view. Yellow has red 255
                // and green has red 0, so a red value above 128 tells them apart.
                return Color.red(pixel) > 128
            }
            // Each poll moves the Compose clock and the main looper forward by 100 ms, so playback
            // advances while the test waits.
            fun playUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
                compose.mainClock.advanceTimeBy(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                condition()
            }
            // The plan decides which photo comes first, so the expected colours below follow the
            // plan.
            val yellowFirst = plan.segments[0].clipId == photos[0].toString()
            compose.waitForText(" / 0:15", substring = true)
            compose.onNodeWithText("Abspielen").performClick()
            playUntil { shown().startsWith("0:01") }
            // At 0:01 playback is inside the first segment (0 to 7.5 s).
            assertEquals(yellowFirst, yellowShown())
            playUntil { shown().startsWith("0:09") }
            // At 0:09 playback is inside the second segment (7.5 to 15 s).
            assertEquals(!yellowFirst, yellowShown())
            playUntil { compose.onAllNodesWithText("Abspielen").fetchSemanticsNodes().isNotEmpty() }
            // When playback ends, the play button returns and the position is back at 0:00.
            assertEquals("0:00 / 0:15", shown())
            // The editor edits a slideshow on its own grid.
            compose.onNodeWithText("#1 ", substring = true).performClick()
            compose.onNodeWithContentDescription("Schnitt löschen").performScrollTo().performClick()
            // Deleting cut #1 leaves only the second segment's clip.
            assertEquals(listOf(plan.segments[1].clipId), app.viewModel().state.value.plan!!.segments.map { it.clipId })
        }
    }

    @Test
    fun aSavedProjectIsListedLoadsBackAndIsDeleted() {
        val repository = ProjectRepository(context)
        val settings = ProjectSettings(targetLength = TargetLength.S15, audioStartMs = 2_000)
        val style = StyleSettings(grade = ColorGrade.entries.last())
        runBlocking {
            // The project is saved straight through the repository before the app starts, so it is
            // already listed on the dashboard.
            repository.save(SavedProject("p1", "Sommerfest", 1_000, listOf(VIDEO_A.toString(), VIDEO_B.toString()), SONG.toString(), settings, style))
        }
        val otherSong = Uri.parse("content://com.android.providers.media.documents/document/audio%3A8")
        // A second song with a different tempo (100 bpm, 30 s) is used to check that loading
        // replaces its grid and waveform.
        TestMedia.installSong(context, otherSong, TestMedia.clickTrack(bpm = 100.0, firstBeatMs = 0, durationMs = 30_000))
        compose.startApp().use { app ->
            // First a cut with another song, whose grid and waveform the project must not keep.
            compose.onNodeWithText("Galerie").performClick()
            app.answerPicker(VIDEO_A)
            // The second "Aus Dateien" node opens the picker that is answered with the other song.
            compose.onAllNodesWithText("Aus Dateien")[1].performScrollTo().performClick()
            app.answerPicker(otherSong)
            // Generation waits until the other song's waveform exists.
            compose.waitUntil(20_000) { app.viewModel().state.value.waveform != null }
            compose.generate(app)
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.waitForText("Sommerfest")
            compose.onNodeWithText("Laden").performScrollTo().performClick()
            // Loading is finished only when the song is SONG again and its own waveform has been
            // computed.
            compose.waitUntil(20_000) { app.viewModel().state.value.let { it.song?.uri == SONG && it.waveform != null } }
            val state = app.viewModel().state.value
            assertEquals(listOf(VIDEO_A, VIDEO_B), state.clips.map { it.uri })
            // The waveform lasts about 40 s, which is SONG's length and not the other song's 30 s.
            assertEquals(40_000.0, state.waveform!!.durationMs.toDouble(), 100.0)
            assertEquals(settings, state.projectSettings)
            assertEquals(style, state.style)

            // The load's message would cover the button: the snackbar goes first.
            compose.mainClock.advanceTimeBy(5_000)
            compose.onNodeWithContentDescription("Projekt löschen").performScrollTo().performClick()
            compose.waitUntil { app.viewModel().state.value.projects.isEmpty() }
            compose.onNodeWithText("Sommerfest").assertDoesNotExist()
            // After the deletion the project is gone from the state, from the screen and from the
            // repository.
            assertTrue(runBlocking { repository.list() }.isEmpty())

            compose.generate(app)
            // Generating after the load gives about 128 bpm, not the other song's 100, so the old
            // grid was not kept.
            assertEquals(128f, app.viewModel().state.value.beatGrid!!.bpm, 1.5f)
        }
    }

    @Test
    fun theMusicLibraryListsTheDevicesTracksFiltersThemAndPicksTheSong() {
        // Queries to the MediaStore authority are answered by this test provider, which is filled
        // below.
        val store = Robolectric.setupContentProvider(MusicLibraryRepositoryTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        listOf("Zebra" to "Die Ärzte", "Klickspur" to "Metronom").forEach { (title, artist) ->
            store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                // Every row is marked as music and lasts 10 s.
                put("title", title); put("artist", artist); put("duration", 10_000); put("is_music", 1)
            })
        }
        val beat = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build()
        // The click track is installed at id 2, under the same title as the second inserted row.
        TestMedia.installSong(context, beat, TestMedia.clickTrack(bpm = 100.0, firstBeatMs = 0, durationMs = 10_000), title = "Klickspur")
        // The library can read the device's tracks only with this permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        compose.startApp().use { app ->
            compose.onNodeWithText("Musikbibliothek").performClick()
            compose.waitForText("Zebra")
            compose.onNodeWithText("Klickspur").assertExists()
            compose.screenshot("music-library")
            compose.onNodeWithText("Titel oder Interpret suchen").performTextInput("metro")
            // The lowercase query "metro" must match the artist "Metronom", so Zebra has to
            // disappear from the list.
            compose.waitUntil { compose.onAllNodesWithText("Zebra").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Klickspur").performClick()
            compose.waitUntil(20_000) { app.viewModel().state.value.song?.uri == beat }
            // Once the song is chosen, the app leaves the library for a screen showing "Clips".
            compose.waitForText("Clips")
        }
    }
}
