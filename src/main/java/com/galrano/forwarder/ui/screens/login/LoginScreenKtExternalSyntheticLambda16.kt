package com.galrano.forwarder.ui.screens.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Holds the MutableState holders, not their values, so edits made after construction are still
 * visible through them when invoke runs.
 */
class LoginScreenKtExternalSyntheticLambda16(
    val keyboardController: SoftwareKeyboardController?,
    val isSignup: Boolean,
    val loginViewModel: LoginViewModel?,
    val saveAccountInfo: MutableState<*>,
    val email: MutableState<*>,
    val password: MutableState<*>,
    val confirm2fa: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        submitLogin(keyboardController, isSignup, loginViewModel, saveAccountInfo, email, password, confirm2fa)
    }
}
