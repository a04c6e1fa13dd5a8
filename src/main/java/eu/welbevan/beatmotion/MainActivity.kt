package eu.welbevan.beatmotion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import eu.welbevan.beatmotion.feature.ui.BeatMotionApp
import eu.welbevan.beatmotion.feature.ui.SharedMedia
import eu.welbevan.beatmotion.feature.ui.theme.BeatMotionTheme

class MainActivity : ComponentActivity() {
    /** Media another app shared with us (ACTION_SEND / SEND_MULTIPLE), until the user answers. */
    private var sharedMedia by mutableStateOf<SharedMedia?>(null)

    /** The work notification (with its Cancel) shows from Android 13 only with this grant; refused, all else works. */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its start intent again: it was answered already.
        if (savedInstanceState == null) sharedMedia = sharedMediaOf(intent)
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            BeatMotionTheme {
                BeatMotionApp(sharedMedia = sharedMedia, onSharedMediaHandled = { sharedMedia = null })
            }
        }
    }

    /** singleTop: sharing while the app is open arrives here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        sharedMediaOf(intent)?.let { sharedMedia = it }
    }

    /** The shared uris by kind: audio is the song (the first one), video the clips, images the photos. */
    private fun sharedMediaOf(intent: Intent): SharedMedia? {
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> return null
        }
        if (uris.isEmpty()) return null
        // A mixed share says "*/*": then the first item's own type decides.
        val type = intent.type?.takeUnless { it.startsWith("*") } ?: contentResolver.getType(uris.first()).orEmpty()
        return when {
            type.startsWith("audio/") -> SharedMedia.Song(uris.first())
            type.startsWith("video/") -> SharedMedia.Videos(uris)
            type.startsWith("image/") -> SharedMedia.Images(uris)
            else -> null
        }
    }
}
