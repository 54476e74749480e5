/*
 * Draws the sign-in screen and collects the email, password, optional display name, server address
 * and 2FA code in saveable local state, which survives configuration changes. It reads loading,
 * error, 2FA and success flags from the view model's state flow and sends input only when the user
 * submits, through login, signup, submit2fa, cancel2fa or clearError. When the success flag turns
 * true, control passes back to the caller through onLoggedIn, along with the view model's
 * alreadyPaired flag. IosField is the private text field that every input on the screen uses.
 */
package com.galrano.forwarder.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.brandGradient
import com.galrano.forwarder.ui.theme.fieldSurface
import com.galrano.forwarder.ui.theme.onSurfaceMuted

/**
 * Login / signup screen: logo, title, subtitle, email + password fields,
 * indigo sign-in button, "Pair with QR Code" button and a "Change server" toggle.
 * Shows a 2FA code entry instead when the server requires it.
 */
@Composable
fun LoginScreen(
    onLoggedIn: (alreadyPaired: Boolean) -> Unit,
    onScanQrInstead: () -> Unit,
    model: LoginViewModel = viewModel(factory = LoginViewModel.Factory),
) {
    // Collected with the lifecycle, so no updates arrive while the screen is stopped. Its loading,
    // error, requires2fa, success and alreadyPaired fields decide what the screen shows.
    val s by model.state.collectAsStateWithLifecycle()
    val keyboard = LocalSoftwareKeyboardController.current

    // The input values live here rather than in the view model. They are read only when a submit
    // action runs, so the view model never sees a partial edit.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var serverUrl by rememberSaveable { mutableStateOf("") }
    var showAdvanced by rememberSaveable { mutableStateOf(false) }
    var twoFaCode by rememberSaveable { mutableStateOf("") }
    // "login" | "signup" toggle.
    var mode by rememberSaveable { mutableStateOf("login") }
    // Worked out again on every recomposition, so flipping mode switches the placeholder, the
    // button label and the password minimum at once.
    val isSignup = mode == "signup"
    var name by rememberSaveable { mutableStateOf("") }

    // Keyed on s.success, so it runs again only when that flag changes. Recompositions while it
    // stays true do not call onLoggedIn a second time. A change back to false does nothing.
    LaunchedEffect(s.success) {
        if (s.success) onLoggedIn(s.alreadyPaired)
    }

    // The Unit key makes this run once each time the screen enters composition. The blank check
    // keeps a URL restored by rememberSaveable from being replaced with the view model's current
    // server.
    LaunchedEffect(Unit) {
        if (serverUrl.isBlank()) serverUrl = model.currentServerUrl()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes after fillMaxWidth, so the column fills narrow screens but stops at 480dp
        // on wide ones. Padding is applied after verticalScroll, so it scrolls along with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 480.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed top gap that pushes the badge down from the top edge.
            Spacer(Modifier.height(60.dp))
            // Brand badge
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(brandGradient),
                contentAlignment = Alignment.Center,
            ) {
                // Single white letter centered on the gradient badge.
                Text(
                    text = "S",
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.app_name),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.ios_login_subtitle),
                color = onSurfaceMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))

            // The 2FA branch takes the place of the whole credential form. Email, password and the
            // other fields are only hidden, not reset, so they are still there if the user
            // cancels.
            if (s.requires2fa) {
                Text(
                    text = stringResource(R.string.login_2fa_title),
                    color = onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // The filter keeps only letters and digits and cuts the result to 10 characters.
                // For example, a pasted "12 34-56" becomes "123456". The keyboard type only hints
                // at a numeric pad, so letters can still come in through paste.
                IosField(
                    value = twoFaCode,
                    onValueChange = { twoFaCode = it.filter(Char::isLetterOrDigit).take(10) },
                    placeholder = stringResource(R.string.login_2fa_code),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    enabled = !s.loading,
                )
                // The same view model error is shown in this branch and in the credential branch
                // below, wherever it came from.
                s.error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Enabled only after at least 6 characters are in. With "12345" the button stays
                // off, and with "123456" it turns on.
                Button(
                    onClick = { keyboard?.hide(); model.submit2fa(twoFaCode) },
                    enabled = !s.loading && twoFaCode.length >= 6,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentIndigo,
                        contentColor = Color.White,
                    ),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) {
                    // While loading, a small white spinner replaces the label. The button is also
                    // disabled then, so the user cannot submit twice.
                    if (s.loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            stringResource(R.string.login_2fa_submit),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The local code is cleared first, so a later 2FA prompt starts empty instead of
                // showing the old code.
                TextButton(onClick = { twoFaCode = ""; model.cancel2fa() }) {
                    Text(stringResource(android.R.string.cancel))
                }
            } else {

            // Optional display name (signup only).
            if (isSignup) {
                // Shown only in signup mode. Nothing checks the name, so it may stay empty; it is
                // trimmed when submitted.
                Text(
                    text = stringResource(R.string.signup_title_hint),
                    color = onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // Only signup sends this value. If the user switches back to login, the text stays
                // in memory but is not passed anywhere.
                IosField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = stringResource(R.string.signup_name),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                    enabled = !s.loading,
                )
                Spacer(Modifier.height(12.dp))
            }

            // Email field
            IosField(
                value = email,
                onValueChange = { email = it },
                placeholder = stringResource(R.string.login_email),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                enabled = !s.loading,
            )
            // Gap between the email field and the password field.
            Spacer(Modifier.height(12.dp))
            // Password field
            IosField(
                value = password,
                onValueChange = { password = it },
                placeholder = stringResource(
                    if (isSignup) R.string.signup_password_hint else R.string.login_password,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (!s.loading && email.isNotBlank() &&
                        password.length >= (if (isSignup) 8 else 1)
                    ) {
                        // Reached only under the same rule the button's canSubmit uses: the email
                        // is not blank, nothing is loading, and the password has at least 8
                        // characters in signup mode or at least 1 in login mode.
                        keyboard?.hide()
                        // Email, name and server URL are trimmed. The password is sent exactly as
                        // typed, so leading or trailing spaces count toward it and toward its
                        // length.
                        if (isSignup) model.signup(
                            email.trim(), password, name.trim(), serverUrl.trim(),
                        ) else model.login(email.trim(), password, serverUrl.trim())
                    }
                }),
                enabled = !s.loading,
                isPassword = true,
            )

            // Placed between the fields and the button, so the message sits just above the action
            // that failed.
            s.error?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Gap between the error or the fields and the main button.
            Spacer(Modifier.height(16.dp))

            // Indigo sign-in button
            val canSubmit = !s.loading && email.isNotBlank() &&
                password.length >= (if (isSignup) 8 else 1)
            // canSubmit checks only that the email is not blank, not its format. For example, in
            // signup mode a 7-character password keeps the button off, while in login mode any
            // non-empty password is enough.
            Button(
                onClick = {
                    keyboard?.hide()
                    if (isSignup) model.signup(
                        email.trim(), password, name.trim(), serverUrl.trim(),
                    ) else model.login(email.trim(), password, serverUrl.trim())
                },
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentIndigo,
                    contentColor = Color.White,
                ),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) {
                // Same spinner-for-label swap as the 2FA button, driven by s.loading.
                if (s.loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(if (isSignup) R.string.signup_submit else R.string.login_submit),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // "or" divider + Pair with QR Code.
            Spacer(Modifier.height(24.dp))
            // The two dividers share the row's width through equal weights, with the "or" text
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text(
                    stringResource(R.string.login_or),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider(modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(20.dp))
            // The clip comes before the background and the click, so the tint and the press ripple
            // both keep the rounded corners. Clicks are off while loading, so the user cannot
            // leave mid-request.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(accentIndigo.copy(alpha = 0.12f))
                    .clickable(enabled = !s.loading, onClick = onScanQrInstead)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, because the text beside the icon already names the
                // action.
                Icon(
                    Icons.Outlined.QrCodeScanner,
                    contentDescription = null,
                    tint = accentIndigo,
                )
                Spacer(Modifier.width(10.dp))
                // Label in the accent color, matching the icon and the tinted background.
                Text(
                    text = stringResource(R.string.ios_login_pair_with_qr),
                    color = accentIndigo,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Login ↔ Signup toggle.
            Spacer(Modifier.height(24.dp))
            // A prompt and a link that switch between login and signup modes.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(
                        if (isSignup) R.string.signup_have_account else R.string.signup_switch_prompt,
                    ),
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(4.dp))
                // Only the link text is clickable, not the prompt next to it.
                Text(
                    text = stringResource(
                        if (isSignup) R.string.signup_signin_link else R.string.signup_switch_link,
                    ),
                    color = accentIndigo,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable(enabled = !s.loading) {
                        // Switching modes clears the view model's error, so a failure from one
                        // mode is not shown in the other. The typed fields are kept.
                        mode = if (isSignup) "login" else "signup"
                        model.clearError()
                    },
                )
            }

            // "Change server" toggle + URL field.
            Spacer(Modifier.height(20.dp))
            // This button only shows or hides the URL field. serverUrl is still sent on submit
            // while hidden, which uses the prefilled value from the view model.
            TextButton(onClick = { showAdvanced = !showAdvanced }) {
                Text(
                    text = if (showAdvanced) stringResource(R.string.login_hide_server)
                    else stringResource(R.string.login_change_server),
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The advanced block appears below the toggle only while it is expanded.
            if (showAdvanced) {
                // There is no IME action here, so this field has no keyboard submit. Its value is
                // trimmed only when login or signup is called.
                IosField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it },
                    placeholder = stringResource(R.string.login_server_url),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    enabled = !s.loading,
                )
                Spacer(Modifier.height(6.dp))
                // Helper text shown under the URL field while it is visible.
                Text(
                    text = stringResource(R.string.login_server_default),
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            }
        }
    }
}

/**
 * Single-line text field on a filled surface, 12dp rounded, indigo cursor,
 * 14dp padding, with a placeholder shown while empty.
 */
@Composable
private fun IosField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    enabled: Boolean = true,
    isPassword: Boolean = false,
) {
    // Copies the bodyLarge style with the onSurface color, so typed text matches the theme rather
    // than the default text color.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
    )
    // The clip comes before the background, so the filled surface has rounded corners. The padding
    // comes last, so it sits inside the fill. Password mode only masks what is shown; the value
    // passed to onValueChange stays plain.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(fieldSurface)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        enabled = enabled,
        singleLine = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(accentIndigo),
        visualTransformation = if (isPassword) PasswordVisualTransformation()
        else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder is emitted only while the value is empty, before the inner text
                // field, so it disappears after the first character.
                Text(
                    text = placeholder,
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            inner()
        },
    )
}
