package eu.welbevan.beatmotion

import android.app.Application

class BeatMotionApplication : Application()
