/*
 * Holds one snapshot of the history screen: a loading flag plus the failed, pending and sent queue
 * items.
 */
package com.galrano.forwarder.ui.screens.history

import com.galrano.forwarder.data.SmsQueueDb

/**
 * The defaults describe the state before the first queue read: loading is true and every list is
 * empty.
 */
data class HistoryUiState(
    val loading: Boolean = true,
    val failed: List<SmsQueueDb.QueueItem> = emptyList(),
    val pending: List<SmsQueueDb.QueueItem> = emptyList(),
    val sent: List<SmsQueueDb.SentItem> = emptyList()
)
