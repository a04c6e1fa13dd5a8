package eu.welbevan.beatmotion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import eu.welbevan.beatmotion.feature.ui.BeatMotionApp
import eu.welbevan.beatmotion.feature.ui.theme.BeatMotionTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BeatMotionTheme { BeatMotionApp() } }
    }
}
