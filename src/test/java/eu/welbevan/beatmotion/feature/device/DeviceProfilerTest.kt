/*
 * Checks that the device profiler's class follows its measured score. The Robolectric device is
 * shaped through shadows: total RAM, the low-RAM flag, free storage under filesDir and the SoC
 * manufacturer and model. The profiler then runs on that device. The test takes a weak profile and
 * then a strong one, and it checks the class, the ordering of the scores and the raw figures
 * passed through.
 */
package eu.welbevan.beatmotion.feature.device

import android.app.ActivityManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceProfilerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Profiles the device after shaping its RAM, low-RAM flag and free storage. */
    private fun profileWith(ramGb: Long, lowRam: Boolean, freeGb: Long): DeviceProfile {
        val activityManager = shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // RAM is given in bytes as ramGb times 2^30, so 12 becomes 12884901888 and is reported
        // back as 12.0.
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = ramGb shl 30 })
        activityManager.setIsLowRamDevice(lowRam)
        // Free bytes are turned into a block count using the shadow's block size. The same count
        // is registered as total, free and available blocks.
        val blocks = ((freeGb shl 30) / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(context.filesDir, blocks, blocks, blocks)
        return runBlocking { DeviceProfiler(context).profile() }
    }

    @Test
    fun deviceClassFollowsTheMeasuredScore() {
        ShadowBuild.setSystemOnChipManufacturer("Google")
        ShadowBuild.setSystemOnChipModel("Tensor G3")
        val weak = profileWith(ramGb = 1, lowRam = true, freeGb = 1)
        // Every call to profileWith sets all three values again, so this strong profile does not
        // keep anything from the weak one above.
        val strong = profileWith(ramGb = 12, lowRam = false, freeGb = 64)

        assertEquals(DeviceClass.BUDGET, weak.deviceClass)
        assertTrue("${weak.score} < ${strong.score}", weak.score < strong.score)
        // This compares enum order: any class declared after BUDGET counts as stronger.
        assertTrue(strong.deviceClass > DeviceClass.BUDGET)
        // The class must be the one the score maps to, not a value chosen separately.
        assertEquals(DeviceScoring.classify(strong.score), strong.deviceClass)
        assertEquals(12.0, strong.ramTotalGb, 0.001)
        assertEquals(64.0, strong.freeStorageGb, 0.001)
        // The SoC name is the manufacturer and the model joined by a space.
        assertEquals("Google Tensor G3", strong.socName)
        // Robolectric has no EGL: the renderer is reported as unknown, not thrown.
        assertEquals("unbekannt", strong.gpuRenderer)
    }
}
