/*
 * Renders a setup wizard for choosing where forwarded SMS go, and the view model's state flow
 * decides what it shows. When state.kind is NONE it shows a list of option cards; any other kind
 * shows that option's connect flow; justDone replaces both with a result panel. User actions go to
 * the view model through choose, connectEmail, connectTelegram, startX2ChatPairing,
 * markSecondPhoneDone and backToList. Typed form text stays in local saveable state, so it
 * survives configuration changes. External links go through openUrl, and small private composables
 * give cards, buttons and fields a shared look.
 */
package com.galrano.forwarder.ui.screens.destination

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.fieldSurface
import com.galrano.forwarder.ui.theme.onSurfaceMuted

// Links opened from the destination wizard.
private const val WEB_URL = "https://relay-app.example/v2/"
/**
 * Opened by the primary button of the second-phone flow. The hint text in that flow passes its own
 * shortened address as a literal format argument, so the two are not linked in code.
 */
private const val INSTALL_URL = "https://relay-app.example/install.html"
/**
 * Store page opened by the outlined button of the second-phone flow.
 */
private const val APP_STORE_URL = "https://apps.apple.com/app/id0000000000"

/** Where to forward SMS. Offers a second phone, email, X2Chat, Telegram and the web panel;
 *  each option has its own connect flow. */
@Composable
fun DestinationScreen(
    onDone: () -> Unit,
    model: DestinationViewModel = viewModel(factory = DestinationViewModel.Factory),
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes the
    // whole screen, so every branch below reads the latest state.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Telegram form state.
    var token by rememberSaveable { mutableStateOf("") }
    // Both Telegram fields start empty and are never cleared on back. Leaving the Telegram flow
    // and returning keeps whatever the user typed.
    var chatId by rememberSaveable { mutableStateOf("") }
    // Email form state, prefilled with the account email.
    var emailInput by rememberSaveable(state.accountEmail) { mutableStateOf(state.accountEmail) }

    // Only enabled inside a flow. On the list, system back is not consumed here and falls through
    // to the next handler, such as navigation.
    BackHandler(enabled = state.kind != DestKind.NONE) { model.backToList() }

    // widthIn before fillMaxWidth caps the column at 480dp on wide screens, and TopCenter keeps it
    // centered.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopCenter) {
        // verticalScroll comes before padding, so the 24dp padding scrolls with the content
        // instead of staying fixed at the edges.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            Text(stringResource(R.string.dest_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.dest_wizard_subtitle), style = MaterialTheme.typography.bodyMedium, color = onSurfaceMuted, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))

            // This check runs before the kind switch. return@Column then skips the kind branch,
            // the error text and the bottom Back button, so only the result panel is drawn.
            if (state.justDone) {
                Text("✅", style = MaterialTheme.typography.displaySmall)
                Spacer(Modifier.height(12.dp))
                // Branch order matters here. The kind is tested before testFailed, so SECOND_PHONE
                // with testFailed true still shows the second-phone text and not the failure text.
                val text = when {
                    state.kind == DestKind.SECOND_PHONE -> stringResource(R.string.dest_second_phone_done)
                    state.testFailed -> stringResource(R.string.dest_success_test_failed)
                    else -> stringResource(R.string.dest_success)
                }
                // The colour follows the same rule as the text: error colour only when the test
                // failed for a kind other than SECOND_PHONE. Otherwise Unspecified falls back to
                // the style's colour.
                Text(text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center,
                    color = if (state.testFailed && state.kind != DestKind.SECOND_PHONE) MaterialTheme.colorScheme.error else Color.Unspecified)
                Spacer(Modifier.height(24.dp))
                // Continue leaves the wizard through onDone, while the Back button below returns
                // to the option list through the view model.
                PrimaryButton(stringResource(R.string.dest_continue), onDone)
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { model.backToList() }) { Text(stringResource(R.string.dest_back)) }
                return@Column
            }

            when (state.kind) {
                DestKind.NONE -> {
                    // configured is tested with the in operator. Membership of each kind decides
                    // whether its card shows the done tick instead of its badge.
                    val c = state.configured
                    OptionCard(stringResource(R.string.dest_second_phone_title), stringResource(R.string.dest_badge_recommended), stringResource(R.string.dest_second_phone_body), DestKind.SECOND_PHONE in c) { model.choose(DestKind.SECOND_PHONE) }
                    Spacer(Modifier.height(10.dp))
                    OptionCard(stringResource(R.string.dest_email_title), stringResource(R.string.dest_badge_easiest), stringResource(R.string.dest_email_body), DestKind.EMAIL in c) { model.choose(DestKind.EMAIL) }
                    Spacer(Modifier.height(10.dp))
                    OptionCard(stringResource(R.string.dest_x2chat_title), null, stringResource(R.string.dest_x2chat_body), DestKind.X2CHAT in c) { model.choose(DestKind.X2CHAT) }
                    Spacer(Modifier.height(10.dp))
                    OptionCard(stringResource(R.string.dest_telegram_title), null, stringResource(R.string.dest_telegram_body), DestKind.TELEGRAM in c) { model.choose(DestKind.TELEGRAM) }
                    Spacer(Modifier.height(10.dp))
                    // The web card has no kind and is never marked done. Tapping it only opens the
                    // browser and leaves the wizard state unchanged.
                    OptionCard(stringResource(R.string.dest_web_title), null, stringResource(R.string.dest_web_body), false) { openUrl(context, WEB_URL) }
                    Spacer(Modifier.height(20.dp))
                    // Once at least one destination is configured, a full-width Continue is
                    // offered; otherwise a plain Skip link is shown. Both call onDone.
                    if (c.isNotEmpty()) {
                        PrimaryButton(stringResource(R.string.dest_continue), onDone)
                    } else {
                        TextButton(onClick = onDone) { Text(stringResource(R.string.dest_skip)) }
                    }
                }

                DestKind.SECOND_PHONE -> {
                    Text(stringResource(R.string.dest_second_phone_howto), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                    // The account email from state is formatted into the resource string, so the
                    // user sees which account the second phone must sign in with.
                    Text(stringResource(R.string.dest_second_phone_account, state.accountEmail), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton(stringResource(R.string.dest_second_phone_open_install), { openUrl(context, INSTALL_URL) })
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { openUrl(context, APP_STORE_URL) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp)) {
                        Text(stringResource(R.string.dest_second_phone_install_app_store))
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.dest_second_phone_link_hint, "relay-app.example/install"), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Reports completion for this flow through the view model. Nothing on this
                    // screen checks that the install actually happened.
                    OutlinedButton(onClick = { model.markSecondPhoneDone() }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp)) {
                        Text(stringResource(R.string.dest_second_phone_i_installed))
                    }
                }

                DestKind.EMAIL -> {
                    Text(stringResource(R.string.dest_email_howto), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Disabled while busy, so the address cannot change while a connect request is
                    // in flight.
                    DestField(emailInput, { emailInput = it }, stringResource(R.string.dest_email_field), KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done), enabled = !state.busy)
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton(stringResource(if (state.busy) R.string.dest_connecting else R.string.dest_email_connect),
                        { model.connectEmail(emailInput) },
                        enabled = !state.busy && emailInput.contains("@") && emailInput.contains("."), busy = state.busy)
                }

                DestKind.X2CHAT -> {
                    Text(stringResource(R.string.dest_x2chat_howto), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Copied into a local val so the null check below can smart-cast it. A
                    // delegated state property cannot be smart-cast.
                    val qr = state.x2Qr
                    // Order decides what shows: a QR wins over the expired notice, which wins over
                    // the busy spinner. If none apply, nothing is drawn between the how-to text
                    // and the links.
                    when {
                        qr != null -> {
                            // The background is set before the padding, so the white fill extends
                            // 8dp around the bitmap. This gives the code a light margin even on a
                            // dark theme.
                            Image(bitmap = qr.asImageBitmap(), contentDescription = "X2Chat pair QR",
                                modifier = Modifier.size(260.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp))
                        }
                        state.x2Expired -> {
                            Text(stringResource(R.string.dest_x2chat_expired), style = MaterialTheme.typography.bodyMedium, color = onSurfaceMuted)
                            Spacer(Modifier.height(12.dp))
                            // Asks the view model for a fresh pairing. Whatever it sets in x2Qr or
                            // busy then chooses the branch above on the next state.
                            PrimaryButton(stringResource(R.string.dest_x2chat_new_qr), { model.startX2ChatPairing() })
                        }
                        state.busy -> CircularProgressIndicator(color = accentIndigo)
                    }
                    // The waiting row appears only while a QR is on screen, signalling that
                    // pairing is still pending.
                    if (qr != null) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = accentIndigo)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.dest_x2chat_waiting), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = { openUrl(context, "https://x2chat.com") }) { Text(stringResource(R.string.dest_x2chat_open)) }
                    // Despite its label, this calls backToList, the same action as Back. The user
                    // returns to the option list, where the configured tick and Continue reflect
                    // the result.
                    OutlinedButton(onClick = { model.backToList() }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp)) {
                        Text(stringResource(R.string.dest_x2chat_continue_to_test))
                    }
                }

                DestKind.TELEGRAM -> {
                    Text(stringResource(R.string.dest_howto), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                    // Opens the Telegram bot used to create a token, so the user can copy it into
                    // the field below.
                    TextButton(onClick = { openUrl(context, "https://t.me/BotFather") }) { Text(stringResource(R.string.dest_open_botfather)) }
                    Spacer(Modifier.height(8.dp))
                    DestField(token, { token = it }, stringResource(R.string.dest_bot_token), KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next), enabled = !state.busy)
                    Spacer(Modifier.height(12.dp))
                    DestField(chatId, { chatId = it }, stringResource(R.string.dest_chat_id), KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done), enabled = !state.busy)
                    Spacer(Modifier.height(16.dp))
                    // Enabled only when idle, the token contains ':' and the chat id is not blank.
                    // For example, token "123:abc" with chat id "42" enables it. Both values are
                    // passed as typed, without trimming.
                    PrimaryButton(stringResource(if (state.busy) R.string.dest_connecting else R.string.dest_connect),
                        { model.connectTelegram(token, chatId) },
                        enabled = !state.busy && token.contains(":") && chatId.isNotBlank(), busy = state.busy)
                }
            }

            // The error shows under the list and under every flow. It never shows with the result
            // panel, because that panel returns early.
            state.error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
            // Mirrors the BackHandler: any flow gets a visible Back button that calls the same
            // backToList.
            if (state.kind != DestKind.NONE) {
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = { model.backToList() }) { Text(stringResource(R.string.dest_back)) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Fires a VIEW intent for the URL. When no app can handle it, ActivityNotFoundException is caught
 * and the tap does nothing. Other exceptions are not caught.
 */
private fun openUrl(context: Context, url: String) {
    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) { /* no browser */ }
}

@Composable
private fun OptionCard(title: String, badge: String?, body: String, done: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the touch ripple follow the 14dp
    // rounded shape. The padding comes after clickable, so the whole card, padding included,
    // responds to taps.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(fieldSurface).clickable(onClick = onClick).padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining row width and pushes the badge or tick
            // to the right edge.
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // A badge shows only on cards that are not done. Once configured, the tick replaces
            // it, so a card never shows both.
            if (badge != null && !done) {
                Spacer(Modifier.width(8.dp))
                Text(badge, style = MaterialTheme.typography.labelSmall, color = Color.White,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(accentIndigo).padding(horizontal = 6.dp, vertical = 2.dp))
            }
            // Done cards show a tick prefix before the localized done label in the accent colour.
            if (done) { Spacer(Modifier.width(8.dp)); Text("✓ " + stringResource(R.string.dest_card_done), style = MaterialTheme.typography.labelSmall, color = accentIndigo) }
        }
        Spacer(Modifier.height(6.dp))
        Text(body, style = MaterialTheme.typography.bodyMedium, color = onSurfaceMuted)
    }
}

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    // Full width and fixed at 50dp high, so every primary action lines up. The disabled look comes
    // from Button's own colours for the enabled flag.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentIndigo, contentColor = Color.White),
    ) {
        // While busy, a small white spinner sits before the label. The callers also disable the
        // button then, so taps are ignored.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun DestField(value: String, onValueChange: (String) -> Unit, placeholder: String, keyboardOptions: KeyboardOptions, enabled: Boolean) {
    // Styled like the cards, with a rounded fieldSurface fill. singleLine keeps Enter from adding
    // a newline, so the chosen imeAction handles it. The decoration box shows the placeholder only
    // while the value is empty, and it must call inner() for the editable text to appear.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(fieldSurface).padding(14.dp),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = keyboardOptions,
        singleLine = true,
        cursorBrush = SolidColor(accentIndigo),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(placeholder, color = onSurfaceMuted, style = MaterialTheme.typography.bodyLarge)
            inner()
        },
    )
}
