/*
 * Renders the pairing screen and passes the user's choice of self-pairing, QR scanning or manual
 * code entry to PairViewModel, whose state flow drives the spinner, the error text and the success
 * outcome. Local flags pick one of three surfaces to draw: the full-screen scanner first, then a
 * "Connected" badge, otherwise the main column, whose middle part is either the pairing buttons or
 * the manual form. A stored JWT, read once from preferences, decides whether the self-pair button
 * and the sign-in prompt appear. Permission launchers report denials back to the view model as
 * error text, and a success state leads to a short pause before onPaired runs.
 */
package com.galrano.forwarder.ui.screens.pair

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.accentGreen
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.brandGradient
import com.galrano.forwarder.ui.theme.fieldSurface
import com.galrano.forwarder.ui.theme.onSurfaceMuted
import com.galrano.forwarder.util.BatteryOptimizations
import com.galrano.forwarder.util.PermSet
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Composable entry point for pairing; onPaired runs only after the view model reports success and
 * the badge has been shown, while onSkip and onLogin add their buttons only when they are
 * non-null.
 */
@Composable
fun PairScreen(
    onPaired: () -> Unit,
    /**
     * Optional "continue without pairing" callback. When set, a skip
     * button is shown on the self-pair path.
     */
    onSkip: (() -> Unit)? = null,
    /**
     * Optional sign-in callback, shown when the user is not signed in
     * or the session needs a new login.
     */
    onLogin: (() -> Unit)? = null,
    model: PairViewModel = viewModel(factory = PairViewModel.Factory),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up when the screen resumes.
    val ui by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Detect whether we're already signed in. The same PairScreen is
    // the landing for both "fresh install" and "signed in but not
    // paired yet" — they get different copy.
    var hasJwt by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so the preference is read once per entry into composition; until it
    // completes, hasJwt stays null, which is neither signed in nor signed out.
    LaunchedEffect(Unit) {
        // first() suspends until the preference flow emits its current value; a null or empty
        // token both count as not signed in.
        val tok = ForwarderApp.instance.prefs.jwt.first()
        hasJwt = !tok.isNullOrEmpty()
    }

    // Plain remember, so an open scanner or manual form is not kept across activity recreation,
    // while the typed field values below are.
    var showScanner by remember { mutableStateOf(false) }
    var showManual  by remember { mutableStateOf(false) }
    var manualCode  by rememberSaveable { mutableStateOf("") }
    var manualToken by rememberSaveable { mutableStateOf("") }
    // The server field starts prefilled so that only the code and token need typing;
    // rememberSaveable keeps any edits across recreation.
    var manualServer by rememberSaveable { mutableStateOf("https://relay.example") }
    // Local celebration state: on success show "Connected" and
    // auto-advance to onPaired so the user lands on Home.
    var celebrating by remember { mutableStateOf(false) }
    // Keyed on ui.success, so the effect restarts whenever the flag changes and acts only on the
    // change to true.
    LaunchedEffect(ui.success) {
        if (ui.success) {
            celebrating = true
            // Ask to be exempted from battery optimisation.
            BatteryOptimizations.requestIgnore(ctx)
            // If the screen leaves composition during this pause, the coroutine is cancelled and
            // onPaired is not called.
            delay(1500)
            onPaired()
        }
    }

    // Permission requests.
    val smsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val denied = result.filterValues { granted -> !granted }.keys
        // A partial grant still counts as failure: if any one of the requested permissions is
        // denied, the SMS error is shown, and a full grant shows nothing.
        if (denied.isNotEmpty()) {
            model.setError(ctx.getString(R.string.pair_err_sms_perm))
        }
    }
    // The scanner opens only from this callback after a grant; a refusal leaves the main surface
    // up with the camera error.
    val camLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) showScanner = true
        else model.setError(ctx.getString(R.string.pair_err_camera_perm))
    }

    // Ask for SMS + notification permissions up-front.
    LaunchedEffect(Unit) {
        // Only permissions not yet held are requested, so with everything already granted no
        // system dialog appears at all.
        val needed = (PermSet.SMS + PermSet.NOTIFICATIONS)
            .filter { !PermSet.isGranted(ctx, it) }
        // The launcher takes an Array<String>, hence the conversion from the filtered list.
        if (needed.isNotEmpty()) smsLauncher.launch(needed.toTypedArray())
    }

    // Back is intercepted only while a sub-view is open, and it closes the scanner before the
    // manual form; with neither open, back falls through to the normal handler.
    BackHandler(enabled = showScanner || showManual) {
        if (showScanner) showScanner = false else showManual = false
    }

    // The scanner is checked before the success badge, so it takes over the whole screen; the flag
    // is cleared before consumeQr so that the main surface comes back and shows the loading or
    // error state.
    if (showScanner) {
        QrScannerScreen(
            onResult = { raw -> showScanner = false; model.consumeQr(raw) },
            modifier = Modifier.fillMaxSize(),
        )
        // Returning early skips the badge and the main column for this composition.
        return
    }

    // Set only by the success effect and never cleared here, so the badge stays up until onPaired
    // navigates away.
    if (celebrating) {
        // Show a "Connected" badge until the delayed navigation.
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null,
                    tint = accentGreen, modifier = Modifier.size(80.dp))
                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.ios_pair_connected),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.ios_pair_scope_sender),
                    color = onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Stops the main surface from composing beneath the badge.
        return
    }

    // ── Main pair surface ─────────────────────────────────────────────
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column at 480dp on wide screens, and the column scrolls so the manual
        // form and error stay reachable on short screens or with the keyboard open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 480.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(40.dp))
            // Hero badge on the brand gradient.
            Box(
                Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)).background(brandGradient),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.QrCodeScanner, contentDescription = null,
                    tint = Color.White, modifier = Modifier.size(36.dp))
            }
            Spacer(Modifier.height(24.dp))
            // Headline copy branches on whether the user is already
            // signed in; signed-in users can self-pair without a QR.
            val isSelf = hasJwt == true
            // While hasJwt is still null, isSelf is false, so the QR title and hint show until the
            // token read finishes and may then switch to the self-pair copy.
            Text(
                if (isSelf) stringResource(R.string.pair_self_title)
                else stringResource(R.string.ios_pair_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (isSelf) stringResource(R.string.pair_self_hint)
                else stringResource(R.string.ios_pair_scan_hint),
                color = onSurfaceMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(28.dp))

            // Loading takes priority over both the buttons and the manual form, so no second
            // pairing action can start while one is in progress.
            if (ui.loading) {
                CircularProgressIndicator(color = accentIndigo)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.ios_pair_pairing),
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodyMedium)
            } else if (!showManual) {
                // The self-pair button, its note, the optional skip button and the "or" divider
                // appear only for signed-in users, above the QR button.
                if (isSelf) {
                    Button(
                        onClick = model::selfPair,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accentIndigo,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(stringResource(R.string.pair_self_button),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyLarge)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.pair_self_note),
                        color = onSurfaceMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall)
                    // Skip sits inside the isSelf branch, so it never shows for users who are not
                    // signed in, even when onSkip is set.
                    if (onSkip != null) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = onSkip) {
                            Text(stringResource(R.string.ios_pair_skip),
                                fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.pair_self_or_qr),
                        color = onSurfaceMuted,
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }
                Button(
                    onClick = {
                        if (PermSet.isGranted(ctx, Manifest.permission.CAMERA)) {
                            showScanner = true
                        } else {
                            camLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentIndigo,
                        contentColor = Color.White,
                    ),
                ) {
                    Icon(Icons.Outlined.QrCodeScanner, contentDescription = null,
                        modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.ios_pair_button),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(12.dp))
                // Tonal manual-entry button: indigo text over an
                // indigo-tinted wash.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(accentIndigo.copy(alpha = 0.12f))
                        .clickable { showManual = true }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(Icons.Outlined.Keyboard, contentDescription = null,
                        tint = accentIndigo)
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.pair_enter_manually),
                        color = accentIndigo,
                        fontWeight = FontWeight.Medium)
                }
                // The sign-in button needs a definite false: with hasJwt still null it stays
                // hidden unless the view model reports needLogin, and ui.needLogin shows it even
                // when a token is stored.
                if ((hasJwt == false || ui.needLogin) && onLogin != null) {
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onLogin) {
                        Text(stringResource(R.string.pair_error_not_logged_in_action),
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            } else {
                // Manual-entry form
                ManualField(value = manualServer, onValueChange = { manualServer = it },
                    placeholder = stringResource(R.string.pair_manual_server))
                Spacer(Modifier.height(10.dp))
                // The code is upper-cased on every keystroke, so what is shown and submitted never
                // contains lower-case letters.
                ManualField(value = manualCode, onValueChange = { manualCode = it.uppercase() },
                    placeholder = stringResource(R.string.pair_manual_code))
                Spacer(Modifier.height(10.dp))
                ManualField(value = manualToken, onValueChange = { manualToken = it },
                    placeholder = stringResource(R.string.pair_manual_token))
                Spacer(Modifier.height(16.dp))
                // Only letters and digits count toward the code length, so "ABCD-EFGH-J" counts as
                // 9 and passes, while "ABCD-EFGH" counts as 8 and keeps the button disabled; the
                // server check accepts both http and https prefixes.
                val canSubmit = manualCode.count { it.isLetterOrDigit() } >= 9 &&
                    manualToken.length >= 16 && manualServer.startsWith("http")
                Button(
                    onClick = { model.pairManual(manualServer.trim(), manualCode.trim(), manualToken.trim()) },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentIndigo,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(stringResource(R.string.pair_manual_submit),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(10.dp))
                // Leaves the manual form without clearing the typed values, so reopening it shows
                // them again.
                TextButton(onClick = { showManual = false }) {
                    Text(stringResource(R.string.btn_next))
                }
            }

            // The error shows under whichever middle section is active, including the loading
            // state, and stays until the view model clears it.
            ui.error?.let { err ->
                Spacer(Modifier.height(16.dp))
                Text(
                    err,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                // Cancel only clears the error through the view model; it does not change which
                // surface or form is shown.
                TextButton(onClick = model::clearError, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text(stringResource(R.string.btn_cancel))
                }
            }
        }
    }
}

/**
 * Single-line field drawn on the tonal field surface with an indigo cursor, shared by the three
 * manual-entry inputs.
 */
@Composable
private fun ManualField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    // Tonal field background without Material3 text-field chrome.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge
            .copy(color = MaterialTheme.colorScheme.onSurface),
        cursorBrush = SolidColor(accentIndigo),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(fieldSurface)
            .padding(14.dp),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder is drawn only while the value is empty, so it disappears with
                // the first character typed.
                Text(placeholder,
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodyLarge)
            }
            inner()
        },
    )
}
