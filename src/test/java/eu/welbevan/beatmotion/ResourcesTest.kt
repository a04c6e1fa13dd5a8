/*
 * Checks that R ids resolve at runtime: a formatted string, a color and the two preview layouts.
 * Each preview layout must inflate to a PlayerView carrying the shared preview_player id and the
 * matching video surface type.
 */
package eu.welbevan.beatmotion

import android.content.Context
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theAppResolvesItsResourcesUnderRJavasIds() {
        assertEquals("Auf diesem Gerät sind höchstens 3 Einblendungen möglich.", context.getString(R.string.msg_overlay_limit, 3))
        // getColor returns a signed int, so the ARGB literal is converted before comparing.
        assertEquals(0xFF0E0B14.toInt(), context.getColor(R.color.bms_background))
        for ((layout, surface) in listOf(R.layout.view_preview_surface to SurfaceView::class.java, R.layout.view_preview_texture to TextureView::class.java)) {
            val view = LayoutInflater.from(context).inflate(layout, null) as PlayerView
            assertEquals(R.id.preview_player, view.id)
            assertTrue(surface.isInstance(view.videoSurfaceView))
        }
    }
}
