/*
 * Renders the add-device flow as a single composable that is driven by the view model's state
 * stream. It collects that state and shows a success view once a paired device is present;
 * otherwise it shows the pairing QR, the code, a waiting or expired indicator, and the e-mail
 * instructions block. User actions reach the model only through start(), emailInstructions() and
 * stop(), or leave through the onClose and onPaired callbacks. Apart from the scroll position, the
 * screen holds no state of its own and reads everything from s.
 */
package com.galrano.forwarder.ui.screens.devices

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.accentGreen
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.onSurfaceMuted

/**
 * Gerät hinzufügen. Startet einen Kopplungscode und zeigt ihn als QR + Ziffern.
 * Nach erfolgreicher Kopplung führt [onPaired] weiter.
 */
@Composable
fun AddDeviceScreen(
    onClose: () -> Unit,
    onPaired: () -> Unit,
    model: AddDeviceViewModel = viewModel(factory = AddDeviceViewModel.Factory),
) {
    // The state is collected only while the lifecycle is at least STARTED, and each new emission
    // recomposes the screen with the latest snapshot.
    val s by model.state.collectAsStateWithLifecycle()

    // Der System-Zurück-Button schließt den Screen über [onClose].
    BackHandler { onClose() }
    // Because the key is Unit, the effect is set up once per entry into composition. When the
    // screen leaves composition, for example after the caller navigates away on onClose or
    // onPaired, the model's stop() is called.
    DisposableEffect(Unit) { onDispose { model.stop() } }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The column fills the screen but scrolls vertically, so the 240 dp QR card and the e-mail
        // block stay reachable on short displays.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title takes weight 1f, which pushes the close button to the far end of the row.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.adddevice_title),
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close))
                }
            }
            Spacer(Modifier.height(8.dp))

            // A non-null paired value takes precedence over every other field. Loading, error, QR,
            // code and the e-mail block are all hidden once pairing has succeeded.
            if (s.paired != null) {
                // Erfolg.
                Spacer(Modifier.height(32.dp))
                Icon(
                    Icons.Outlined.CheckCircle, null,
                    modifier = Modifier.size(72.dp), tint = accentGreen,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.adddevice_success_title),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // The let gives a non-null local for the paired device. The label falls back from
                // deviceName to deviceModel to deviceId. For example, if the name is null and the
                // model is set, the model is shown.
                s.paired?.let {
                    Text(
                        it.deviceName ?: it.deviceModel ?: it.deviceId,
                        color = onSurfaceMuted, fontFamily = FontFamily.Monospace,
                    )
                }
                Spacer(Modifier.height(20.dp))
                // The button only invokes onPaired, and any navigation away is left to the caller.
                Button(
                    onClick = onPaired,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentIndigo, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text(stringResource(R.string.action_done), fontWeight = FontWeight.Medium) }
            } else {
                // Anleitung zu den nächsten Schritten.
                Text(
                    stringResource(R.string.adddevice_steps),
                    style = MaterialTheme.typography.bodyMedium, color = onSurfaceMuted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))

                // QR-Karte auf weißem Grund.
                Box(
                    Modifier.size(240.dp).clip(RoundedCornerShape(16.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // The branch order sets the priority: loading beats error, and error beats qr.
                    // With loading true and an old bitmap still in qr, the spinner is shown. If
                    // none of the conditions hold, the white card stays empty.
                    when {
                        s.loading -> CircularProgressIndicator(color = accentIndigo)
                        // The non-null assertion relies on the branch condition just checked,
                        // because error is read again here rather than bound to a local.
                        s.error != null -> Text(
                            s.error!!, color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp),
                        )
                        // The Android bitmap from the state is converted to a Compose ImageBitmap
                        // on each recomposition of this branch.
                        s.qr != null -> Image(
                            bitmap = s.qr!!.asImageBitmap(), contentDescription = null,
                            modifier = Modifier.fillMaxSize().padding(10.dp),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The digit code and its status line depend only on pairing being present. They
                // can therefore appear under the card even while it shows a spinner or an error.
                s.pairing?.let { p ->
                    Text(
                        p.code, style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Once the code has expired, the waiting indicator is replaced by a button
                    // that calls start() to request a fresh code.
                    if (s.expired) {
                        TextButton(onClick = { model.start() }) {
                            Text(stringResource(R.string.adddevice_new_code))
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                Modifier.size(12.dp), strokeWidth = 2.dp, color = onSurfaceMuted,
                            )
                            Spacer(Modifier.width(8.dp))
                            // The waiting label is built by joining two separate string resources
                            // with a single space.
                            Text(
                                "${stringResource(R.string.ios_pair_pairing)} ${stringResource(R.string.onb_waiting_scan)}",
                                color = onSurfaceMuted, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Retry appears only when an error exists and no request is running, so it
                // disappears as soon as start() switches loading on. If the code has also expired,
                // this button shows alongside the new-code button.
                if (s.error != null && !s.loading) {
                    TextButton(onClick = { model.start() }) {
                        Text(stringResource(R.string.common_retry))
                    }
                }

                Spacer(Modifier.height(24.dp))
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))

                // Anleitung per E-Mail senden, bzw. Bestätigung nach dem Versand.
                s.emailSentTo?.let { to ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.CheckCircle, null, modifier = Modifier.size(18.dp), tint = accentGreen)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.adddevice_email_sent, to), style = MaterialTheme.typography.bodySmall)
                    }
                } ?: run {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(accentIndigo.copy(alpha = 0.12f))
                            .clickable(enabled = !s.emailSending) { model.emailInstructions() }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                    ) {
                        // While a send is in progress, a small spinner takes the icon's place so
                        // the row keeps the same layout.
                        if (s.emailSending) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = accentIndigo)
                        } else {
                            Icon(Icons.Outlined.Email, null, tint = accentIndigo)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(R.string.adddevice_email_cta), color = accentIndigo, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.adddevice_email_hint),
                        color = onSurfaceMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
                    )
                }
                // The e-mail error is shown outside the sent/not-sent branch. It therefore appears
                // under whichever of the two is displayed.
                s.emailError?.let { e ->
                    Spacer(Modifier.height(6.dp))
                    Text(e, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                }
                // The trailing spacer keeps the last element clear of the bottom edge when the
                // content is scrolled fully down.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
