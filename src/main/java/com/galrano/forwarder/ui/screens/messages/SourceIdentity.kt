/*
 * Picks an icon and accent colour for a message from its type and draws them as a small round
 * badge. The sourceIdentity extension maps the type string to a SourceIdentity pair, and
 * SourceBadge renders that pair as a tinted circle with the icon centred.
 */
package com.galrano.forwarder.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galrano.forwarder.model.Message
import com.galrano.forwarder.ui.theme.accentGreen
import com.galrano.forwarder.ui.theme.accentIndigo

private data class SourceIdentity(val icon: ImageVector, val color: Color)

/**
 * Only the exact string "push" gets the notification icon and indigo; any other type, including an
 * unknown one, falls back to the SMS icon and green.
 */
private fun Message.sourceIdentity(): SourceIdentity =
    if (type == "push") SourceIdentity(Icons.Outlined.Notifications, accentIndigo)
    else SourceIdentity(Icons.Outlined.Sms, accentGreen)

/** The message's source icon on a circle of its colour. */
@Composable
internal fun SourceBadge(message: Message, modifier: Modifier = Modifier) {
    val identity = message.sourceIdentity()
    Box(
        modifier.size(36.dp).clip(CircleShape).background(identity.color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // With a null content description, accessibility services treat the icon as decorative.
        Icon(identity.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = identity.color)
    }
}
