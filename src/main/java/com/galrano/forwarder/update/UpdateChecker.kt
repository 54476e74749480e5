package com.galrano.forwarder.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.ForwarderApp
import kotlinx.coroutines.flow.first

/** Asks the relay's update endpoint whether a newer build than this one is out. */
object UpdateChecker {
    /** The result the settings card shows: [kind] is "current" when up to date, "apk" when a newer build is offered. */
    data class Result(val kind: String, val latest: String, val releaseUrl: String?)

    /** The relay's answer for this build; null without a server or when the call fails. */
    suspend fun check(): UpdateInfo? {
        val app = ForwarderApp.instance
        val server = app.prefs.serverUrl.first() ?: return null
        return try {
            app.api.pairingApi(server).updateInfo(BuildConfig.VERSION_CODE)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun checkForUpdate(): Result? {
        val info = check() ?: return null
        return Result(
            kind = if (info.updateAvailable) "apk" else "current",
            latest = info.latestVersion ?: "?",
            releaseUrl = info.downloadUrl,
        )
    }

    /** Hands the APK's download to the system (browser or download handler), which offers to install it. */
    fun downloadAndInstall(ctx: Context, info: UpdateInfo) {
        val url = info.downloadUrl ?: return
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
