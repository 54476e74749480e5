/*
 * Runs a foreground service that shows a persistent low-priority notification and, while it runs,
 * sends periodic heartbeats for a paired device to the backend. The companion start asks Android
 * to start the service. onCreate then promotes it with the notification, records success in
 * foregroundStarted, and launches the heartbeat loop in lifecycleScope. That flag decides whether
 * the system restarts the service and is cleared on timeout. The heartbeat job is cancelled when
 * the service is destroyed.
 */
package com.galrano.forwarder.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.MainActivity
import com.galrano.forwarder.R
import com.galrano.forwarder.model.HeartbeatRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ForwarderService : LifecycleService() {

    companion object {
        private const val TAG = "ForwarderService"
        /**
         * Both startForeground branches post under this one id, so there is only ever a single
         * service notification.
         */
        const val NOTIF_ID = 1001
        /** Start the FGS, reporting whether it actually started. A refused start is
         *  logged and reported as false instead of being thrown. */
        fun start(context: Context): Boolean {
            return try {
                context.startForegroundService(Intent(context, ForwarderService::class.java))
                true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Foreground relay start denied; queue remains scheduled", e)
                false
            } catch (e: SecurityException) {
                Log.w(TAG, "Foreground relay start permission denied", e)
                false
            }
        }
    }

    /**
     * Set only after promotion returns without throwing, and read by onStartCommand to pick the
     * restart policy.
     */
    private var foregroundStarted = false

    /**
     * Kept so a new loop can cancel the earlier one and onDestroy can stop it.
     */
    private var heartbeatJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        try {
            startForegroundNotification()
            foregroundStarted = true
            // Every 4 minutes a heartbeat reports the device while the service runs.
            startHeartbeat()
        } catch (e: IllegalStateException) {
            // A denied foreground promotion stops the service instead of crashing it.
            Log.w(TAG, "Foreground relay promotion denied", e)
            stopSelf()
        } catch (e: SecurityException) {
            Log.w(TAG, "Foreground relay permission denied", e)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // When promotion failed, START_NOT_STICKY keeps the system from recreating a service that
        // has already called stopSelf.
        return if (foregroundStarted) START_STICKY else START_NOT_STICKY
    }

    /**
     * Called by the platform when the time limit for this foreground service type runs out. It
     * removes the notification and stops the service so it is not left running past that limit.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground relay timed out (type=$fgsType); stopping safely")
        foregroundStarted = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        // Binding is not offered; clients can only start the service.
        return null
    }

    override fun onDestroy() {
        heartbeatJob?.cancel()
        super.onDestroy()
    }

    private fun startHeartbeat() {
        // Ensures that only one heartbeat loop runs at a time.
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            val app = ForwarderApp.instance
            while (isActive) {
                try {
                    // first() takes the current stored value from each flow, so every beat uses
                    // the latest device id and pairing state.
                    val dev = app.prefs.deviceId.first()
                    // An empty or missing id, or an unpaired state, skips the request, and the
                    // loop simply waits for the next round.
                    if (!dev.isNullOrEmpty() && app.prefs.paired.first()) {
                        app.api.api().heartbeat(
                            HeartbeatRequest(
                                deviceId = dev,
                                deviceModel = Build.MODEL ?: "Android",
                                deviceName = Build.MANUFACTURER + " " + Build.MODEL,
                                androidVersion = Build.VERSION.RELEASE ?: "",
                                appVersion = BuildConfig.VERSION_NAME
                            )
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the general catch below cannot swallow cancellation and keep the
                    // loop alive after onDestroy.
                    throw e
                } catch (e: Exception) {
                    // Heartbeat is best-effort: a failed beat is retried after the next delay.
                    Log.d(TAG, "heartbeat skipped: ${e.message}")
                }
                // The wait follows every round, so the first beat goes out immediately and later
                // ones about 240,000 ms apart plus request time.
                delay(240_000)
            }
        }
    }

    private fun startForegroundNotification() {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE gives the pending intent the
        // explicit mutability recent Android versions demand.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The notification is ongoing so it cannot be swiped away, and
        // FOREGROUND_SERVICE_IMMEDIATE shows it without the platform's usual display delay.
        val notification: Notification = NotificationCompat.Builder(this, "forwarder_service")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // From Android 14 the call must name a foreground service type, here remote messaging;
        // older versions use the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }
}
