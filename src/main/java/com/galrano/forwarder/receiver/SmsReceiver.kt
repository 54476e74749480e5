package com.galrano.forwarder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.worker.SendSmsWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Queues each incoming SMS (the parts of a multipart message joined, per sender) and schedules
 * SendSmsWorker, while the device is paired and the sender is on.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return
        val slot = simSlot(intent)
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = ForwarderApp.instance
                if (app.prefs.paired.first() && app.prefs.senderEnabled.first()) {
                    messages.groupBy { it.displayOriginatingAddress }.forEach { (sender, parts) ->
                        app.queue.enqueue(
                            type = "sms",
                            sender = sender,
                            content = parts.joinToString("") { it.displayMessageBody.orEmpty() },
                            timestamp = parts.first().timestampMillis,
                            simSlot = slot,
                            sourceApp = null
                        )
                    }
                    SendSmsWorker.schedule(context.applicationContext)
                }
            } finally {
                result.finish()
            }
        }
    }

    /** The slot from the intent's extras; a subscription id alone is mapped to its slot (API 29+). */
    private fun simSlot(intent: Intent): Int? {
        val slot = intent.getIntExtra("android.telephony.extra.SLOT_INDEX", intent.getIntExtra("slot", -1))
        if (slot >= 0) return slot
        val subId = intent.getIntExtra(
            "android.telephony.extra.SUBSCRIPTION_INDEX",
            intent.getIntExtra("subscription", SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        )
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return SubscriptionManager.getSlotIndex(subId).takeIf { it >= 0 }
    }
}
