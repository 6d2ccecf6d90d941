package com.evvario.app.ui.theme

import androidx.compose.ui.graphics.Color

// The same colours under the names that other screens use.
val Accent = accent
val Card = card
val TextPrimary = textPrimary
val TextSecondary = textSecondary
val TextTertiary = textTertiary
val AccentGradient = listOf(Color(0xFF7C3AED), Color(0xFFC084FC))
