/*
 * Samples performance about once per second and publishes each result as a PerfSnapshot through a
 * StateFlow. start posts a Choreographer frame callback that counts frames, and it launches a
 * coroutine loop. Each second the loop reads and resets that count as the FPS figure and adds
 * heap, device RAM and free storage readings. stop clears the running flag, cancels the loop and
 * removes the callback. setActiveTask updates only the task label, independently of the loop.
 */
package eu.welbevan.beatmotion.feature.common

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import android.os.StatFs
import android.view.Choreographer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Echte wechselnde Werte:
 *  - Engine-FPS zählt Choreographer-Frames,
 *  - RAM und freier Speicher werden aus Laufzeit-/Android-APIs gelesen.
 */
class PerformanceMonitor(private val context: Context) {

    /**
     * Every update copies the current snapshot, so the task label and the sampled metrics do not
     * overwrite each other.
     */
    private val _snapshot = MutableStateFlow(PerfSnapshot())
    val snapshot: StateFlow<PerfSnapshot> = _snapshot.asStateFlow()

    private var frameCount = 0
    private var running = false
    private var job: Job? = null

    /**
     * A Choreographer callback fires once per post, so this callback posts itself again after each
     * frame while running is true.
     */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            frameCount++
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun setActiveTask(task: String) {
        _snapshot.value = _snapshot.value.copy(activeTask = task)
    }

    /**
     * Calls made while already running return early, so the targetFps from the first call is kept
     * until stop.
     */
    fun start(scope: CoroutineScope, targetFps: Int) {
        if (running) return
        running = true
        frameCount = 0
        Choreographer.getInstance().postFrameCallback(frameCallback)
        job = scope.launch {
            while (isActive && running) {
                delay(1000)
                // Reads and resets the counter. If 58 frames arrived since the last tick, fps
                // becomes 58 and counting restarts at zero.
                val fps = frameCount; frameCount = 0
                _snapshot.value = _snapshot.value.copy(
                    fps = fps,
                    targetFps = targetFps,
                    usedRamMb = usedRamMb(),
                    totalRamMb = totalRamMb(),
                    freeStorageGb = freeStorageGb(),
                )
            }
        }
    }

    /**
     * Clearing running first keeps an in-flight doFrame from posting again, and
     * removeFrameCallback drops any pending post.
     */
    fun stop() {
        running = false
        job?.cancel(); job = null
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    /**
     * This is heap in use by this process's Java runtime (total minus free), not device-wide RAM.
     * Integer division truncates to whole MiB.
     */
    private fun usedRamMb(): Long {
        val rt = Runtime.getRuntime()
        return (rt.totalMemory() - rt.freeMemory()) / MIB
    }

    /**
     * Device total memory as reported by ActivityManager. Any failure reports 0.
     */
    private fun totalRamMb(): Long = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        ActivityManager.MemoryInfo().also(am::getMemoryInfo).totalMem / MIB
    } catch (_: Throwable) { 0 }

    private fun freeStorageGb(): Double = try {
        // Available bytes on the filesystem holding the app's files directory, in GiB; for
        // example, 5368709120 bytes gives 5.0. Any failure gives 0.0.
        StatFs(context.filesDir.absolutePath).availableBytes / (1024.0 * 1024 * 1024)
    } catch (_: Throwable) { 0.0 }

    /** Ob der systemweite Energiesparmodus aktiv ist; false, wenn nicht abfragbar. */
    fun isPowerSaveMode(): Boolean = try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isPowerSaveMode
    } catch (_: Throwable) { false }

    private companion object { const val MIB = 1024L * 1024L }
}
