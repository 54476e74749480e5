package com.galrano.forwarder.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.worker.SendSmsWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Records whether notification access is granted, and queues every non-ongoing notification as a
 * "push" item (its app, title and text) while the device is paired and the sender is on.
 */
class NotificationListener : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onListenerConnected() {
        scope.launch { ForwarderApp.instance.prefs.setNotifListenerEnabled(true) }
    }

    override fun onListenerDisconnected() {
        scope.launch { ForwarderApp.instance.prefs.setNotifListenerEnabled(false) }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.isOngoing) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        scope.launch {
            val app = ForwarderApp.instance
            if (!app.prefs.paired.first() || !app.prefs.senderEnabled.first()) return@launch
            app.queue.enqueue(
                type = "push",
                sender = title,
                content = text,
                timestamp = sbn.postTime,
                simSlot = null,
                sourceApp = sbn.packageName
            )
            SendSmsWorker.schedule(applicationContext)
        }
    }
}
