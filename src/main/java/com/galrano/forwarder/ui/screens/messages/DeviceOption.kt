package com.galrano.forwarder.ui.screens.messages

/** A device the message list can be narrowed to; label is the device's name, or its id without one. */
data class DeviceOption(val id: String, val label: String)
