package com.galrano.forwarder

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import com.galrano.forwarder.api.ApiClient
import com.galrano.forwarder.data.PrefsStore
import com.galrano.forwarder.data.SmsQueueDb

/**
 * The app's single container: preferences, the relay client and the send queue. It also gives
 * WorkManager its configuration, since no library manifest adds WorkManager's initializer.
 */
class ForwarderApp : Application(), Configuration.Provider {
    lateinit var prefs: PrefsStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var queue: SmsQueueDb
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = PrefsStore(this)
        api = ApiClient(prefs)
        queue = SmsQueueDb(this)
        val channel = NotificationChannel(
            "forwarder_service",
            getString(R.string.notif_title),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        lateinit var instance: ForwarderApp
            private set
    }
}
