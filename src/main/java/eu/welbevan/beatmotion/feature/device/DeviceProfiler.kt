/*
 * Measures the device through Android APIs, sysfs and EGL and condenses the results into a
 * DeviceProfile. profile first gathers cores, clock, RAM, low-RAM flag, codecs and free storage,
 * because these feed DeviceScoring.score, whose result is then classified. SoC, GPU, display
 * density, refresh rate and Play Services only go into the profile. The probes for clock, storage,
 * refresh rate, Play Services and GPU catch their failures and return 0, false or null. A failed
 * probe therefore shows up as a lower score or an unknown label instead of aborting the profile.
 */
package eu.welbevan.beatmotion.feature.device

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.StatFs
import android.util.Log
import android.view.Display

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import eu.welbevan.beatmotion.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Misst das Gerät über Android selbst aus (CPU, SoC, RAM, GPU, Codecs, Display, Speicher,
 * Play Services) und ordnet es per [DeviceScoring] einer [DeviceClass] zu.
 */
class DeviceProfiler(private val context: Context) {

    /**
     * Runs on Default to keep the blocking sysfs, StatFs and EGL calls off the caller's thread.
     */
    suspend fun profile(): DeviceProfile = withContext(Dispatchers.Default) {
        val cores = Runtime.getRuntime().availableProcessors()
        val cpuMaxFreqMhz = cpuMaxFreqMhz(cores)
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        // Bytes divided by GIB give a Double: 8_589_934_592 bytes are 8.0, and fractions such as
        // 5.5 still count in the RAM ramp.
        val ramTotalGb = memory.totalMem / GIB
        // A low-RAM device gets its whole score halved in DeviceScoring.
        val lowRam = activityManager.isLowRamDevice
        val apiLevel = Build.VERSION.SDK_INT
        val codecs = CodecDetector.detect(apiLevel)
        val freeStorageGb = freeStorageGb()
        // Only these six values decide the score and class; codecs enter through their precomputed
        // score.
        val score = DeviceScoring.score(cores, cpuMaxFreqMhz, ramTotalGb, lowRam, codecs.score, freeStorageGb)
        DeviceProfile(
            deviceClass = DeviceScoring.classify(score),
            score = score,
            cpuCores = cores,
            cpuMaxFreqMhz = cpuMaxFreqMhz,
            socName = socName(),
            ramTotalGb = ramTotalGb,
            lowRamDevice = lowRam,
            gpuRenderer = gpuRenderer() ?: context.getString(R.string.label_unknown),
            apiLevel = apiLevel,
            codecs = codecs,
            screenDpi = context.resources.displayMetrics.densityDpi,
            maxRefreshRateHz = maxRefreshRateHz(),
            freeStorageGb = freeStorageGb,
            playServicesAvailable = playServicesAvailable(),
            profiledAtMillis = System.currentTimeMillis(),
        ).also { Log.i(TAG, "Geräteprofil: ${it.deviceClass} (Score %.2f)".format(score)) }
    }

    /** Höchster Takt über alle Kerne aus sysfs (kHz → MHz); 0, wenn keiner lesbar ist. */
    private fun cpuMaxFreqMhz(cores: Int): Int = (0 until cores).maxOfOrNull { core ->
        runCatching {
            // The file holds kHz, so 2_841_600 gives 2841 MHz by integer division. An unreadable
            // core counts as 0, so the maximum still comes from the cores that expose it.
            File("/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_max_freq").readText().trim().toInt() / 1000
        }.getOrDefault(0)
    } ?: 0

    /** Ab Android 12 Hersteller und Modell des SoC, sonst (oder wenn unbekannt) Build.HARDWARE. */
    private fun socName(): String {
        // The SoC fields exist only from API 31 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Drops blank and unknown fields, so only real values get joined.
            val parts = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL).filter { it.isNotBlank() && it != Build.UNKNOWN }
            // The joined name is used only if the model survived the filter, e.g. manufacturer X
            // and model Y give "X Y". A lone manufacturer falls back to HARDWARE.
            if (Build.SOC_MODEL in parts) return parts.joinToString(" ")
        }
        return Build.HARDWARE
    }

    private fun freeStorageGb(): Double = try {
        // Free bytes on the volume holding the app's internal files, in GiB; any error gives 0,
        // which adds nothing to the score.
        StatFs(context.filesDir.absolutePath).availableBytes / GIB
    } catch (_: Throwable) { 0.0 }

    /**
     * Highest refresh rate among the default display's modes, rounded: 119.88 becomes 120. It is 0
     * without a display or on error.
     */
    private fun maxRefreshRateHz(): Int = try {
        (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
            ?.supportedModes?.maxOfOrNull { it.refreshRate }?.let { Math.round(it) } ?: 0
    } catch (_: Throwable) { 0 }

    private fun playServicesAvailable(): Boolean = try {
        // Only SUCCESS counts; any other result code, such as an outdated or disabled
        // installation, reports false.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (_: Throwable) { false }

    /**
     * GL_RENDERER aus einem kurzlebigen 1×1-Pbuffer-Kontext; null, wo EGL nicht mitspielt. Das
     * Display wird nicht terminiert, weil andere (Media3) es im selben Prozess nutzen.
     */
    private fun gpuRenderer(): String? = try {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        val configs = arrayOfNulls<EGLConfig>(1)
        val found = IntArray(1)
        // The chained checks stop at the first failure, so a missing display or config never
        // reaches context creation.
        if (display == null || display == EGL14.EGL_NO_DISPLAY ||
            !EGL14.eglInitialize(display, version, 0, version, 1) ||
            !EGL14.eglChooseConfig(display, CONFIG_ATTRIBS, 0, configs, 0, 1, found, 0) ||
            found[0] == 0
        ) {
            null
        } else {
            val config = configs[0]
            // Context and surface exist only to make a context current, which glGetString needs to
            // answer.
            val glContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, CONTEXT_ATTRIBS, 0)
            val surface = EGL14.eglCreatePbufferSurface(display, config, SURFACE_ATTRIBS, 0)
            try {
                // Either object may have failed to create; the finally below still frees whichever
                // one exists.
                if (glContext == null || glContext == EGL14.EGL_NO_CONTEXT ||
                    surface == null || surface == EGL14.EGL_NO_SURFACE ||
                    !EGL14.eglMakeCurrent(display, surface, surface, glContext)
                ) {
                    null
                } else {
                    GLES20.glGetString(GLES20.GL_RENDERER)?.takeIf { it.isNotBlank() }
                }
            } finally {
                // Unbinds before destroying, so context and surface are freed now rather than kept
                // alive while current. This runs on both the success and the failure path.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (surface != null && surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
                if (glContext != null && glContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, glContext)
            }
        }
    } catch (t: Throwable) {
        Log.w(TAG, "GPU-Renderer nicht lesbar", t)
        null
    }

    private companion object {
        const val TAG = "DeviceProfiler"
        /**
         * Binary gigabyte, so byte counts convert exactly as the RAM and storage ramps expect.
         */
        const val GIB = 1024.0 * 1024.0 * 1024.0

        /**
         * Any ES2-capable config with pbuffer support will do; only one match is requested.
         */
        val CONFIG_ATTRIBS = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE,
        )
        val CONTEXT_ATTRIBS = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        /**
         * One pixel is enough because nothing is drawn.
         */
        val SURFACE_ATTRIBS = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
    }
}
