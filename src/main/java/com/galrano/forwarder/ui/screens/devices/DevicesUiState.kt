package com.galrano.forwarder.ui.screens.devices

import com.galrano.forwarder.model.Device

/** The account's devices; loading is set only while the list is still empty. */
data class DevicesUiState(
    val devices: List<Device> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
)
