/*
 * Runs a foreground service whose single notification shows work progress and offers a cancel
 * action. Callers use the companion: show sends a start intent with title, text and a percentage,
 * each start command rebuilds the notification under one id, and hide stops the service. The
 * cancel action and a system timeout both invoke the shared onCancelRequested callback and then
 * stop the service, so that callback must be set before work starts for cancellation to reach
 * anyone.
 */
package eu.welbevan.beatmotion.feature.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import eu.welbevan.beatmotion.MainActivity
import eu.welbevan.beatmotion.R

/**
 * Vordergrund-Dienst, der die Benachrichtigung mit Fortschritt und „Abbrechen"
 * trägt, solange gerechnet wird.
 *
 * Der Dienst startet nur bei Bedarf von außen ([show]) und wird mit [hide] beendet.
 * Er zeigt an und meldet über [onCancelRequested], wenn abgebrochen wird oder das
 * Zeitkontingent abläuft.
 */
class WorkService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The cancel action arrives through the notification's PendingIntent; it reports
        // cancellation to the callback and tears the service down without building a notification.
        if (intent?.action == ACTION_CANCEL) {
            onCancelRequested?.invoke()
            stopSelfCompat()
            return START_NOT_STICKY
        }

        // Missing extras fall back to a generic title, no text and -1, which buildNotification
        // renders as an indeterminate bar.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Arbeitet …"
        val text = intent?.getStringExtra(EXTRA_TEXT)
        val progress = intent?.getIntExtra(EXTRA_PROGRESS, -1) ?: -1

        // Every start command, including repeated show calls, calls startForeground again with the
        // same NOTIFICATION_ID, which updates the one existing notification instead of adding
        // another.
        startForegroundCompat(buildNotification(this, title, text, progress))
        return START_NOT_STICKY
    }

    /**
     * Das System meldet, dass das Zeitkontingent des Vordergrunddienstes
     * ausgeschöpft ist. Die laufende Arbeit wird abgebrochen und der Dienst beendet.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Zeitkontingent des Vordergrunddienstes ausgeschöpft")
        // Same shutdown order as the cancel action: the callback first, then notification removal
        // and stop.
        onCancelRequested?.invoke()
        stopSelfCompat()
    }

    // Variante ohne Diensttyp; leitet an die Version mit Typ weiter.
    override fun onTimeout(startId: Int) = onTimeout(startId, 0)

    private fun startForegroundCompat(notification: Notification) {
        when {
            // The foreground type depends on the platform level: media processing from Android 15,
            // data sync from Android 10, and the untyped overload below that.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING,
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )

            else -> startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopSelfCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Also runs when hide stops the service through stopService, so the notification is
        // removed on that path as well.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Binding is not supported; all communication goes through start intents and the static
     * callback.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "WorkService"
        private const val CHANNEL_ID = "arbeit"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_CANCEL = "cancel"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_PROGRESS = "progress" // 0-100, -1 = unbestimmt

        /** Wird aufgerufen, wenn abgebrochen wird oder das Zeitkontingent abläuft. */
        @Volatile
        var onCancelRequested: (() -> Unit)? = null

        /** Arbeiten beginnen oder aktualisieren. */
        fun show(context: Context, title: String, text: String?, progress: Float?) {
            // The fraction becomes a whole percentage: 0.425 gives 42, values outside 0..1 are
            // clamped first so 1.3 gives 100, and null gives -1 for an indeterminate bar.
            val intent = Intent(context, WorkService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_PROGRESS, progress?.let { (it.coerceIn(0f, 1f) * 100).toInt() } ?: -1)
            // Failures to start, such as the platform refusing a foreground start, are only
            // logged; show then returns normally and no notification appears.
            try {
                context.startForegroundService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "Dienst nicht startbar", e)
            }
        }

        /** Arbeit beendet. */
        fun hide(context: Context) {
            try {
                // Stopping leads to onDestroy, which removes the notification; onCancelRequested
                // is not invoked on this path.
                context.stopService(Intent(context, WorkService::class.java))
            } catch (e: Throwable) {
                Log.w(TAG, "Dienst nicht stoppbar", e)
            }
        }

        fun ensureChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched, so the call made on every notification build
            // costs only a lookup and keeps settings the user changed.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Analyse und Export",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Zeigt an, dass im Hintergrund gerechnet wird."
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }

        private fun buildNotification(
            context: Context,
            title: String,
            text: String?,
            progress: Int,
        ): Notification {
            // Ensures the channel exists before the builder refers to CHANNEL_ID.
            ensureChannel(context)

            // Tapping the notification brings MainActivity forward; SINGLE_TOP reuses an instance
            // already on top instead of creating another.
            val launch = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Targets this service with ACTION_CANCEL, so pressing the action goes through the
            // cancel branch of onStartCommand.
            val cancel = PendingIntent.getService(
                context,
                1,
                Intent(context, WorkService::class.java).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Ongoing, silent and alert-once settings keep the frequent progress rebuilds from
            // sounding again or being swiped away.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(launch)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)

            // Gültiger Prozentwert: bestimmter Fortschritt, sonst unbestimmter Balken.
            if (progress in 0..100) {
                // The maximum of 100 matches the percentage range produced by show.
                builder.setProgress(100, progress, false)
            } else {
                builder.setProgress(0, 0, true)
            }
            return builder.addAction(0, "Abbrechen", cancel).build()
        }
    }
}
