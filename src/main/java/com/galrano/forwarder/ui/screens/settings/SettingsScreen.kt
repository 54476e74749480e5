/*
 * Renders the settings screen as one vertically scrolling column whose sections appear or hide
 * according to the SettingsViewModel state, chiefly the paired flag, the account email and the
 * chosen locale. A tap does one of three things: it calls a view-model method, starts a system or
 * browser activity, or sets a local flag that opens one of the confirmation dialogs drawn after
 * the column. The sign-out, delete-account, unpair and add-sender actions reach the model only
 * from those dialogs' confirm buttons. UpdateCard and BatteryReliabilityCard keep their own state
 * apart from the model: the first asks UpdateChecker for a newer build, and the second re-reads
 * the battery-optimization exemption on composition and in its OnResume callback.
 */
package com.galrano.forwarder.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.components.OnResume
import com.galrano.forwarder.ui.components.SectionFooter
import com.galrano.forwarder.ui.components.SectionHeader
import com.galrano.forwarder.ui.components.SurfaceCard
import com.galrano.forwarder.ui.theme.accentAmber
import com.galrano.forwarder.ui.theme.accentBlue
import com.galrano.forwarder.ui.theme.accentGreen
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.accentRed
import com.galrano.forwarder.ui.theme.onSurfaceMuted
import com.galrano.forwarder.update.UpdateChecker
import com.galrano.forwarder.util.BatteryOptimizations
import kotlinx.coroutines.launch

/**
 * The model parameter defaults to the factory-built view model, so callers normally pass only the
 * navigation callbacks. onDestinations defaults to a no-op, so the destinations row does nothing
 * unless a caller supplies it.
 */
@Composable
fun SettingsScreen(
    onSignedOut: () -> Unit,
    onPairRequested: () -> Unit,
    onDestinations: () -> Unit = {},
    model: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory),
) {
    // Collection follows the lifecycle, and every new state value recomposes the screen, which
    // changes which sections and dialogs are drawn.
    val state by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Each show* flag opens one dialog below the column. They are held with remember rather than
    // rememberSaveable, so they survive recomposition but start again at false when the screen is
    // recreated.
    var showSignOut by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // While true, the delete dialog ignores dismiss requests and disables both of its buttons. It
    // is set on confirm, and on this screen only the onFailed callback clears it.
    var deleteBusy by remember { mutableStateOf(false) }
    // Holds the failure text passed to onFailed, which is shown in red under the dialog message.
    // It is cleared when a new attempt starts and on cancel, so an old error never sits next to a
    // new try.
    var deleteError by remember { mutableStateOf<String?>(null) }
    var showUnpair by remember { mutableStateOf(false) }
    var showAddSender by remember { mutableStateOf(false) }

    // A return to the app (e.g. from the notification access settings) reloads what it changed.
    OnResume { model.refresh() }
    // The effect is keyed on the flag, so it restarts whenever loggedOut changes. onSignedOut
    // therefore fires each time the flag turns true, and also on first composition if the state
    // already reports logged out.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) onSignedOut()
    }

    // The whole screen scrolls as one column, so every card below sizes to its content and none of
    // them gets its own scroll.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        // Большой заголовок "Настройки".
        Text(
            text = stringResource(R.string.ios_settings_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        // This shared inset gives every card the same 16dp side margin and full width. UpdateCard
        // and BatteryReliabilityCard build an equal modifier themselves because they don't receive
        // this one.
        val cardModifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()

        // === PAIRED (после добавления устройства) ===
        if (state.paired) {
            // The header is formatted with a fixed count of 1 because this section draws a single
            // device row.
            SectionHeader(stringResource(R.string.ios_settings_connections_header, 1))
            SurfaceCard(modifier = cardModifier) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) lets the name and ID column take all width left in the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The status dot is always green here, because the whole block is
                            // drawn only when state.paired is true.
                            Box(
                                Modifier.size(10.dp).clip(CircleShape)
                                    .background(accentGreen),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = state.deviceName ?: stringResource(R.string.ios_settings_paired_default),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        Spacer(Modifier.height(2.dp))
                        // Shortens the ID to its first six and last four characters. For example,
                        // "a1b2c3d4e5f6g7h8" becomes "Device ID a1b2c3…g7h8". A null ID gives
                        // "Device ID —…", and an ID shorter than six characters, such as "abc",
                        // gives "abc…abc".
                        Text(
                            text = "Device ID ${state.deviceId?.take(6) ?: "—"}…${state.deviceId?.takeLast(4) ?: ""}",
                            style = MaterialTheme.typography.labelMedium,
                            color = onSurfaceMuted,
                        )
                    }
                }
            }
            SectionFooter(stringResource(R.string.ios_settings_connections_footer))
        }

        // === Forwarder (только когда подключено) ===
        if (state.paired) {
            SectionHeader(stringResource(R.string.ios_forwarder_section))
            SurfaceCard(modifier = cardModifier) {
                // The checked value is read from state.senderEnabled, and a flip is only forwarded
                // to setSenderEnabled. The row therefore shows whatever the model's state reports.
                SettingToggleRow(
                    icon = Icons.Outlined.Sms,
                    title = stringResource(R.string.ios_forwarder_enable),
                    checked = state.senderEnabled,
                    onChange = { model.setSenderEnabled(it) },
                )
                HorizontalDivider()
                // Tapping only raises showAddSender. Unpairing and the new pairing run only from
                // that dialog's confirm button.
                Row(
                    modifier = Modifier
                        .clickable { showAddSender = true }
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Email, null, modifier = Modifier.size(20.dp), tint = accentBlue)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.ios_add_sender), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Icon(Icons.Default.ChevronRight, null, tint = onSurfaceMuted)
                }
                HorizontalDivider()
                // Like add-sender, this row only opens a confirmation. model.unpair runs from the
                // dialog.
                SettingActionRow(Icons.Outlined.LinkOff, stringResource(R.string.ios_settings_disconnect)) {
                    showUnpair = true
                }
            }
            SectionFooter(stringResource(R.string.ios_forwarder_footer))
        }

        // === Аккаунт ===
        if (!state.email.isNullOrEmpty()) {
            SectionHeader(stringResource(R.string.ios_settings_account))
            SurfaceCard(modifier = cardModifier) {
                // Smart casts don't work through the delegated state, so orEmpty supplies the
                // non-null String the row needs even after the check above.
                SettingInfoRow(Icons.Outlined.Email, state.email.orEmpty())
                HorizontalDivider()
                AccountGroup(ctx)
            }
        }

        // === Notification Listener ===
        SectionHeader(stringResource(R.string.ios_settings_notifications_header))
        SurfaceCard(modifier = cardModifier) {
            // Opens the system notification-listener access screen. FLAG_ACTIVITY_NEW_TASK lets
            // the launch work from a context that is not an Activity.
            SettingActionRow(Icons.Outlined.Notifications, stringResource(R.string.settings_notif_listener_open)) {
                ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            HorizontalDivider()
            SettingActionRow(Icons.Outlined.PlayArrow, stringResource(R.string.settings_notif_test)) {
                // The toast is shown right after the call returns, without waiting for any
                // outcome. It reads "sent" whether or not a notification actually arrives.
                model.sendNotificationTest()
                android.widget.Toast.makeText(
                    ctx,
                    ctx.getString(R.string.settings_notif_test_sent),
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
        }
        // The footer text depends on state.notifListenerEnabled, so it changes only once the
        // model's state reports the new access status.
        SectionFooter(
            if (state.notifListenerEnabled) stringResource(R.string.ios_settings_notif_footer_on)
            else stringResource(R.string.settings_notif_listener_desc)
        )

        // === Надёжность фоновой работы. Только когда подключено (после pair). ===
        if (state.paired) {
            SectionHeader(stringResource(R.string.ios_forwarder_battery_title))
            // The card is composed only while paired. Its remembered state is discarded when
            // pairing ends and rebuilt from a fresh check when it returns.
            BatteryReliabilityCard()
        }

        // === Язык ===
        SectionHeader(stringResource(R.string.settings_language))
        SurfaceCard(modifier = cardModifier) {
            // At most one row is checked: the one whose tag equals state.locale ("system", "ru" or
            // "en"). Any other value leaves all three unchecked. Each tap passes setLocale the
            // same literal that its isCurrent test compares against.
            LanguageRow(
                tag = "system",
                label = stringResource(R.string.settings_language_system),
                isCurrent = state.locale == "system",
                onClick = { model.setLocale("system") },
            )
            // These labels are string literals, not resources, so they read the same whatever UI
            // language is active.
            LanguageRow("ru", "Русский", state.locale == "ru") {
                model.setLocale("ru")
            }
            LanguageRow("en", "English", state.locale == "en") {
                model.setLocale("en")
            }
        }

        // === Куда пересылать — отдельный экран. Только для вошедшего в аккаунт пользователя. ===
        if (!state.email.isNullOrEmpty()) {
            SectionHeader(stringResource(R.string.dest_title))
            SurfaceCard(modifier = cardModifier) {
                // A plain navigation callback. With the default onDestinations, the tap has no
                // effect.
                SettingNavRow(
                    icon = Icons.Outlined.Hub,
                    title = stringResource(R.string.settings_destinations_open),
                    onClick = onDestinations,
                )
            }
        }

        // === Web-admin. Всегда показываем; открываем web-admin в браузере. ===
        SectionHeader(stringResource(R.string.ios_settings_web_admin))
        SurfaceCard(modifier = cardModifier) {
            SettingActionRow(Icons.Outlined.Public, stringResource(R.string.ios_open_in_browser)) {
                // The URL is the build-time base with a trailing slash appended. openUrl swallows
                // launch failures, so with no handling app the tap does nothing.
                openUrl(ctx, "${BuildConfig.WEB_ADMIN_BASE_URL}/")
            }
        }

        // === Обновление приложения ===
        SectionHeader(stringResource(R.string.update_title))
        // The card starts its own update check when first composed, independent of the view model.
        UpdateCard()

        // === O приложении ===
        SectionHeader(stringResource(R.string.ios_settings_about))
        SurfaceCard(modifier = cardModifier) {
            // rememberUpdatedState keeps one State holder across recompositions and replaces its
            // value with the newest state each time. Whatever reads it later sees current data.
            AboutGroup(ctx, rememberUpdatedState(state))
            HorizontalDivider()
            // Shows the application ID baked into BuildConfig, not the runtime package name.
            SettingInfoRow(Icons.Outlined.Code, stringResource(R.string.settings_about_package, BuildConfig.APPLICATION_ID))
        }

        // === Destructive: Sign out + Delete account ===
        if (!state.email.isNullOrEmpty()) {
            Spacer(Modifier.height(16.dp))
            SurfaceCard(modifier = cardModifier) {
                // Opens the sign-out confirmation only. model.logout runs from that dialog.
                Row(
                    modifier = Modifier
                        .clickable { showSignOut = true }
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Outlined.Logout, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.ios_settings_logout), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                }
                HorizontalDivider()
                // Opens the delete confirmation only. The request starts from the dialog's confirm
                // button.
                Row(
                    modifier = Modifier
                        .clickable { showDelete = true }
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.DeleteForever, null, modifier = Modifier.size(20.dp), tint = accentRed)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.settings_delete_account), color = accentRed, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        // === Pair с устройством (если не paired) ===
        if (!state.paired) {
            Spacer(Modifier.height(16.dp))
            SurfaceCard(modifier = cardModifier) {
                SettingActionRow(Icons.Outlined.QrCodeScanner, stringResource(R.string.ios_button_pair_device)) {
                    onPairRequested()
                }
            }
        }

        Spacer(Modifier.height(28.dp))
        Text(
            text = stringResource(R.string.settings_footer),
            style = MaterialTheme.typography.bodySmall,
            color = onSurfaceMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(24.dp))
    }

    // --- Диалоги ---
    if (showDelete) {
        // Dismissal through back or an outside tap is ignored while deleteBusy is true. The
        // confirm button sets busy and clears the old error before calling deleteAccount, and its
        // label switches to the deleting text until onFailed resets it.
        AlertDialog(
            onDismissRequest = { if (!deleteBusy) showDelete = false },
            confirmButton = {
                TextButton(
                    enabled = !deleteBusy,
                    onClick = {
                        deleteBusy = true
                        deleteError = null
                        model.deleteAccount(
                            onFailed = {
                                deleteBusy = false
                                deleteError = it
                            },
                        )
                    },
                ) { Text(if (deleteBusy) stringResource(R.string.ios_deleting) else stringResource(R.string.ios_delete)) }
            },
            dismissButton = {
                TextButton(enabled = !deleteBusy, onClick = { showDelete = false; deleteError = null }) {
                    Text(stringResource(R.string.settings_cancel))
                }
            },
            title = { Text(stringResource(R.string.ios_delete_account_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.ios_delete_account_message))
                    // The error line appears only after a failure and disappears again on the next
                    // attempt or on cancel.
                    deleteError?.let { Text(it, color = accentRed, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }
    if (showSignOut) {
        // Confirming calls logout and closes the dialog. onSignedOut is not called here: the
        // screen leaves through the loggedOut effect above, once the model's state reports it.
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            confirmButton = {
                TextButton(onClick = { model.logout(); showSignOut = false }) {
                    Text(stringResource(R.string.settings_signout))
                }
            },
            dismissButton = { TextButton(onClick = { showSignOut = false }) { Text(stringResource(R.string.settings_cancel)) } },
            title = { Text(stringResource(R.string.settings_signout_confirm_title)) },
            text = { Text(stringResource(R.string.settings_signout_confirm_message)) },
        )
    }
    // onPairRequested is handed to reconnect instead of being called here, so when pairing starts
    // is left to the model. The message names the current device, or uses the generic name when
    // deviceName is null.
    if (showAddSender) {
        // Новое устройство подключается вместо текущего: отвязываем и запускаем pairing.
        AlertDialog(
            onDismissRequest = { showAddSender = false },
            confirmButton = {
                TextButton(onClick = { model.reconnect(onPairRequested); showAddSender = false }) {
                    Text(stringResource(R.string.ios_unpair_action), color = accentRed)
                }
            },
            dismissButton = { TextButton(onClick = { showAddSender = false }) { Text(stringResource(R.string.settings_cancel)) } },
            title = { Text(stringResource(R.string.ios_add_sender)) },
            text = {
                Text(
                    stringResource(
                        R.string.settings_unpair_message,
                        state.deviceName ?: stringResource(R.string.ios_unpair_generic_name),
                    ),
                )
            },
        )
    }
    // This dialog has only a title and buttons, with no body text. After unpair, the paired-only
    // sections hide once state.paired turns false.
    if (showUnpair) {
        AlertDialog(
            onDismissRequest = { showUnpair = false },
            confirmButton = {
                TextButton(onClick = { model.unpair(); showUnpair = false }) {
                    Text(stringResource(R.string.ios_unpair_action), color = accentRed)
                }
            },
            dismissButton = { TextButton(onClick = { showUnpair = false }) { Text(stringResource(R.string.settings_cancel)) } },
            title = { Text(stringResource(R.string.ios_settings_disconnect)) },
        )
    }
}

/**
 * The whole row is the click target. The label takes the remaining width, which keeps the check
 * icon at the end, and the icon is drawn only when isCurrent is true.
 */
@Composable
private fun LanguageRow(
    tag: String,
    label: String,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Language, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (isCurrent) {
            Icon(Icons.Outlined.Check, null, modifier = Modifier.size(20.dp), tint = accentIndigo)
        }
    }
}

/**
 * Starts an ACTION_VIEW intent for the parsed URI. Any exception is swallowed, for example
 * ActivityNotFoundException when no app can open the link, so a failed launch changes nothing on
 * screen.
 */
private fun openUrl(ctx: Context, url: String) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {}
}

/**
 * Карточка «Обновление»: текущая версия, баннер новой версии со ссылкой на сборку и кнопка
 * проверки.
 */
@Composable
private fun UpdateCard() {
    val ctx = LocalContext.current
    // checking disables the manual button and shows its spinner. info and upToDate both come from
    // a single result, so at most one of them is set at a time.
    var checking by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<UpdateChecker.Result?>(null) }
    var upToDate by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once when the card enters composition, not on recomposition. A
    // null result clears both the banner and the up-to-date row. Kind "current" shows only the
    // row, and any other kind shows only the banner.
    LaunchedEffect(Unit) {
        checking = true
        val res = UpdateChecker.checkForUpdate()
        info = res?.takeIf { it.kind != "current" }
        upToDate = res?.kind == "current"
        checking = false
    }
    SurfaceCard(modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Текущая версия
            SettingInfoRow(
                Icons.Outlined.Info,
                stringResource(
                    R.string.settings_about_version_fmt,
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE,
                ),
            )
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            // Установлена последняя версия
            if (upToDate) {
                SettingInfoRow(Icons.Outlined.Update, stringResource(R.string.update_up_to_date))
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
            }
            // Баннер «Новая версия»
            info?.let { i ->
                Surface(
                    color = if (i.kind == "apk") accentGreen else accentAmber,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                ) {
                    Column(Modifier.padding(10.dp)) {
                        // The banner colour is chosen above: kind "apk" gives green and any other
                        // non-current kind gives amber. The title formats i.latest into the
                        // string.
                        Text(
                            stringResource(R.string.update_available_title, i.latest),
                            color = androidx.compose.ui.graphics.Color.White,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The download button exists only when releaseUrl is non-null. The launch
                        // adds FLAG_ACTIVITY_NEW_TASK and swallows any failure.
                        i.releaseUrl?.let { url ->
                            TextButton(
                                onClick = {
                                    try {
                                        ctx.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                        )
                                    } catch (_: Exception) {}
                                },
                                modifier = Modifier.padding(top = 4.dp),
                            ) {
                                Icon(
                                    Icons.Outlined.OpenInNew, null,
                                    modifier = Modifier.size(16.dp),
                                    tint = androidx.compose.ui.graphics.Color.White,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    stringResource(R.string.update_download_action),
                                    color = androidx.compose.ui.graphics.Color.White,
                                )
                            }
                        }
                    }
                }
            }
            // Кнопка ручной проверки
            TextButton(
                onClick = {
                    checking = true
                    scope.launch {
                        // Repeats the mapping used by the initial effect. The coroutine belongs to
                        // the card's composition scope, so it is cancelled if the card leaves the
                        // screen.
                        val res = UpdateChecker.checkForUpdate()
                        info = res?.takeIf { it.kind != "current" }
                        upToDate = res?.kind == "current"
                        checking = false
                    }
                },
                enabled = !checking,
            ) {
                // The initial effect also sets checking, so the button starts disabled with a
                // spinner until the first result arrives. Two checks therefore never overlap from
                // the UI.
                if (checking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(R.string.update_check_now))
            }
        }
    }
}

/**
 * Карточка «Reliability» для проверки/выдачи исключения из оптимизации батареи.
 */
@Composable
private fun BatteryReliabilityCard() {
    val ctx = LocalContext.current
    // optimized is the negation of isIgnoring. Computing it inside remember gives the first frame
    // a real value, and the effect and the resume callback below refresh it later.
    var optimized by remember {
        mutableStateOf(!BatteryOptimizations.isIgnoring(ctx))
    }
    LaunchedEffect(Unit) {
        optimized = !BatteryOptimizations.isIgnoring(ctx)
    }
    // Перепроверяем при возврате в приложение.
    OnResume {
        optimized = !BatteryOptimizations.isIgnoring(ctx)
    }
    // OEM-прошивки, для которых показываем дополнительную подсказку.
    // The card draws a red dot while optimized. The OEM list only decides whether the extra
    // footer hint is shown, never whether the button appears. A manufacturer string such as
    // "Samsung" is lowercased first, so matching is case-insensitive.
    val isOemRestrictive = remember {
        // A remember without keys computes this once per composition of the card, which fits
        // Build.MANUFACTURER, a value that doesn't change while the app runs. Matching is by
        // substring, so a longer manufacturer string that contains one of these words also counts.
        val mfr = Build.MANUFACTURER.lowercase()
        mfr.contains("xiaomi") || mfr.contains("redmi") ||
            mfr.contains("huawei") || mfr.contains("honor") ||
            mfr.contains("oppo") || mfr.contains("realme") ||
            mfr.contains("vivo") || mfr.contains("samsung")
    }
    SurfaceCard(modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot turns red while optimization still applies and green once the app is
                // exempt, tracking the same flag as the title below.
                Box(
                    Modifier.size(10.dp).clip(CircleShape).background(
                        if (optimized) accentRed else accentGreen
                    )
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(
                        if (optimized) R.string.ios_forwarder_battery_warning
                        else R.string.ios_forwarder_battery_ok,
                    ),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.ios_forwarder_battery_message),
                style = MaterialTheme.typography.labelMedium,
                color = onSurfaceMuted,
            )
            if (optimized) {
                Spacer(Modifier.height(8.dp))
                // The button exists only while optimized. After the user grants the exemption and
                // the resume callback re-reads it, the button and the OEM hint both disappear.
                TextButton(
                    onClick = {
                        // Сначала системный dialog; если OEM блокирует — fallback на system settings.
                        if (!BatteryOptimizations.openWhitelistDialog(ctx)) {
                            BatteryOptimizations.openGeneralSettings(ctx)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.ios_forwarder_battery_open)) }
                // The extra hint needs both conditions: the device is still optimized and the
                // manufacturer matched the list above.
                if (isOemRestrictive) {
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    Text(
                        stringResource(R.string.ios_forwarder_battery_footer),
                        style = MaterialTheme.typography.labelSmall,
                        color = onSurfaceMuted,
                    )
                }
            }
        }
    }
}
