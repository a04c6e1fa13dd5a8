/*
 * Builds the app's repositories and its audio, device and export services once from one Context,
 * so everything holding this container shares the same instances. Properties initialize top to
 * bottom, so a service that takes another must be declared below it. Only the video analyzer is
 * created anew on each call, because it needs the render strategy chosen at that moment.
 */
package eu.welbevan.beatmotion

import android.content.Context
import eu.welbevan.beatmotion.data.repository.MediaImportRepository
import eu.welbevan.beatmotion.data.repository.ProjectRepository
import eu.welbevan.beatmotion.data.repository.VideoRepository
import eu.welbevan.beatmotion.feature.audio.AudioDecoder
import eu.welbevan.beatmotion.feature.audio.BpmDetector
import eu.welbevan.beatmotion.feature.common.RenderStrategy
import eu.welbevan.beatmotion.feature.device.CapabilityCache
import eu.welbevan.beatmotion.feature.device.DeviceProfiler
import eu.welbevan.beatmotion.feature.video.ExportManager
import eu.welbevan.beatmotion.feature.video.VideoAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Die app-weiten Dienste, einmal je Prozess von [BeatMotionApplication] angelegt. */
class AppContainer(private val context: Context) {
    /** Arbeit, die den Bildschirm überleben soll (Export, Aufräumen). */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val mediaImport = MediaImportRepository(context)
    val projectRepository = ProjectRepository(context)
    val videoRepository = VideoRepository(context)
    val capabilityCache = CapabilityCache(context)
    val deviceProfiler = DeviceProfiler(context)
    val audioDecoder = AudioDecoder(context)
    /**
     * Must stay below audioDecoder: it receives that same decoder instance, and initializers run
     * in declaration order.
     */
    val bpmDetector = BpmDetector(audioDecoder)
    /**
     * Gets the container's one capability cache, the same one exposed above, so both see the same
     * cached data.
     */
    val exportManager = ExportManager(context, capabilityCache)

    /** Die Clip-Analyse mit Schrittweite und Parallelität der gewählten Strategie. */
    fun videoAnalyzer(strategy: RenderStrategy) = VideoAnalyzer(context, strategy)
}
