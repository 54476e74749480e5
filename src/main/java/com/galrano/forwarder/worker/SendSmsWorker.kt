package com.galrano.forwarder.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.model.IncomingSmsRequest
import com.galrano.forwarder.util.serverMessage
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

/**
 * Uploads the pending queue items with the device's API key, oldest first. An accepted item moves
 * to the sent list, a refused one is marked failed with the relay's reason; a lost connection
 * leaves the rest pending and asks WorkManager to retry.
 */
class SendSmsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = ForwarderApp.instance
        if (!app.prefs.paired.first()) return Result.success()
        val deviceId = app.prefs.getDeviceIdOrCreate()
        val api = app.api.api()
        for (item in app.queue.pendingList()) {
            val request = IncomingSmsRequest(
                deviceId = deviceId,
                type = item.type,
                sender = item.sender,
                content = item.content,
                timestamp = item.timestamp,
                simSlot = item.simSlot,
                sourceApp = item.sourceApp
            )
            try {
                val res = api.uploadSms(request)
                if (res.success) {
                    app.queue.markSent(item.id)
                    app.prefs.recordSent(true)
                } else {
                    app.queue.markFailed(item.id, res.error ?: applicationContext.getString(R.string.history_refused))
                    app.prefs.recordSent(false)
                }
            } catch (e: HttpException) {
                app.queue.markFailed(item.id, serverMessage(e) ?: "HTTP ${e.code()}")
                app.prefs.recordSent(false)
            } catch (e: IOException) {
                return Result.retry()
            }
        }
        return Result.success()
    }

    companion object {
        /** Enqueues a send under the unique name "send-sms", once the network is up. */
        fun schedule(context: Context): Operation {
            val req = OneTimeWorkRequestBuilder<SendSmsWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("send-sms")
                .build()
            // Under the unique name, a new request queues behind running work; a failed or cancelled
            // chain is replaced instead.
            return WorkManager.getInstance(context)
                .enqueueUniqueWork("send-sms", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }
    }
}
