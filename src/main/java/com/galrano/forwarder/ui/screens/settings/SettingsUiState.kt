/*
 * Immutable snapshot of account, server and device details plus toggle flags; all text fields
 * default to null, except locale, which starts as "en", and senderEnabled starts true.
 */
package com.galrano.forwarder.ui.screens.settings

data class SettingsUiState(
    val email: String? = null,
    val name: String? = null,
    val tenantName: String? = null,
    val workspaceName: String? = null,
    val plan: String? = null,
    val serverUrl: String? = null,
    val paired: Boolean = false,
    val senderEnabled: Boolean = true,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val locale: String = "en",
    val notifListenerEnabled: Boolean = false,
    val loggedOut: Boolean = false,
    val unpaired: Boolean = false,
)
