package com.galrano.forwarder.ui.screens.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; pairs an icon with its tint color.
 */
private data class SourceIdentity(val icon: ImageVector, val color: Color)
