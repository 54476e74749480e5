/*
 * Draws the update part of the settings screen: a line with the installed version, then one status
 * block picked from three shared states. A check in progress shows a spinner, a found update shows
 * its version, notes and a download button, and a finished check with no update shows an
 * up-to-date note and a tap target that starts a new check. When none of these holds, only the
 * version line appears. The caller owns the states, and this code reads them during composition.
 */
package com.galrano.forwarder.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.onSurfaceMuted
import com.galrano.forwarder.update.UpdateChecker
import com.galrano.forwarder.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the caller's context, coroutine scope and three mutable states. It reads the states to
 * choose what to draw, passes info to the download call, and hands checking and info to a new
 * check.
 */
internal class UpdateCardContent(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val info: MutableState<UpdateInfo?>,
    private val checking: MutableState<Boolean>,
    private val checked: MutableState<Boolean>
) {
    /**
     * The operator lets an instance be called like a composable function. Reading each state's
     * value here makes Compose redraw the card when that value changes.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.update_current_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(8.dp))

            // Treats a null info as no update, since null == true is false.
            val updateAvailable = info.value?.updateAvailable == true
            // Branch order sets priority: checking wins over an available update, which wins over
            // checked. For example, checking true with an update in info shows only the spinner.
            when {
                checking.value -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = accentIndigo)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.update_checking), style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted)
                    }
                }
                updateAvailable -> {
                    // Falls back to "?" when latestVersion is null.
                    val latest = info.value?.latestVersion ?: "?"
                    Text(
                        stringResource(R.string.update_available_short, latest),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Notes that are null, empty or only whitespace skip both the spacer and the
                    // text.
                    info.value?.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
                        Spacer(Modifier.height(4.dp))
                        Text(notes, style = MaterialTheme.typography.bodySmall, color = onSurfaceMuted)
                    }
                    Spacer(Modifier.height(12.dp))
                    // The click reads info.value when tapped, not when drawn. If info has become
                    // null by then, the tap does nothing.
                    Button(
                        onClick = { info.value?.let { UpdateChecker.downloadAndInstall(ctx, it) } },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentIndigo, contentColor = Color.White),
                        content = { Text(stringResource(R.string.update_download)) }
                    )
                }
                checked.value -> {
                    Text(
                        stringResource(R.string.update_up_to_date),
                        style = MaterialTheme.typography.bodySmall,
                        color = onSurfaceMuted
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Runs the new check in the caller's scope so it can suspend
                                // without blocking the UI. It receives checking and info but not
                                // checked.
                                scope.launch { checkUpdate(checking, info) }
                            }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            stringResource(R.string.update_check_again),
                            color = accentIndigo,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

        }
    }
}
