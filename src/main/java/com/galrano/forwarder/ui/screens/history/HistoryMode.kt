/*
 * Three values matching the sent, failed and pending lists kept in the history state.
 */
package com.galrano.forwarder.ui.screens.history

enum class HistoryMode { SENT, FAILED, PENDING }
