/*
 * The two orderings the message list offers; MessagesUiState starts on NEWEST.
 */
package com.galrano.forwarder.ui.screens.messages

enum class SortOrder { NEWEST, OLDEST }
