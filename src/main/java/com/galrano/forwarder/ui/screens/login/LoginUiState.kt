package com.galrano.forwarder.ui.screens.login

/**
 * The defaults describe the idle form: not loading, no error, no 2FA challenge pending.
 */
data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val alreadyPaired: Boolean = false,
    // Dedicated flag, separate from `error`.
    val requires2fa: Boolean = false,
    // Challenge token for the second 2FA step.
    val challengeToken: String? = null
)
