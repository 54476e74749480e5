/*
 * Lists destination kinds; DestinationUiState uses NONE as its default kind.
 */
package com.galrano.forwarder.ui.screens.destination

enum class DestKind { NONE, SECOND_PHONE, EMAIL, X2CHAT, TELEGRAM }
