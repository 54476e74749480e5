/*
 * Type choices for the message list filter; MessagesUiState defaults to ALL.
 */
package com.galrano.forwarder.ui.screens.messages

enum class TypeFilter { ALL, SMS, PUSH }
