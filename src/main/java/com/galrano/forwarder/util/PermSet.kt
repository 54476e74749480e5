package com.galrano.forwarder.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** The runtime permissions the app asks for, grouped as PairScreen requests them. */
object PermSet {
    // RECEIVE_SMS for the SMS receiver; READ_PHONE_STATE for the SIM list on the dashboard.
    val SMS: List<String> = listOf(
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE,
    )

    // Only Android 13+ has a runtime permission for posting notifications.
    val NOTIFICATIONS: List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS)
        else emptyList()

    fun isGranted(ctx: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}
