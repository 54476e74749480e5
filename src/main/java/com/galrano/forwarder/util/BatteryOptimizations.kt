package com.galrano.forwarder.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Exemption of the app from battery optimisation (Doze), so forwarding keeps running. */
object BatteryOptimizations {
    fun isIgnoring(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** The system dialog for this app; false when the device has no screen for it. */
    fun openWhitelistDialog(ctx: Context): Boolean = start(
        ctx,
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")),
    )

    /** The system list of all apps' optimisation settings. */
    fun openGeneralSettings(ctx: Context): Boolean =
        start(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    /** Asks for the exemption unless the app already has it. */
    fun requestIgnore(ctx: Context) {
        if (!isIgnoring(ctx)) openWhitelistDialog(ctx)
    }

    private fun start(ctx: Context, intent: Intent): Boolean {
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
