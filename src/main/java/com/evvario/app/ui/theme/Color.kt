package com.evvario.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: a dark background with light text and a violet accent.
val accent = Color(0xFF8B5CF6)
val bg = Color(0xFF0B0B0F)
val card = Color(0xFF17171D)
val textPrimary = Color(0xFFF5F5F7)
val textSecondary = Color(0xFFB4B4BE)
val textTertiary = Color(0xFF80808C)
val divider = Color(0xFF24242C)
