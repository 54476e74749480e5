/*
 * Immutable state of three flags and an optional error; the defaults describe an idle screen.
 */
package com.galrano.forwarder.ui.screens.pair

data class PairUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val needLogin: Boolean = false,
)
