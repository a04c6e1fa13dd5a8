package eu.welbevan.beatmotion

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
