package com.evvario.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.theme.Accent
import com.evvario.app.ui.theme.Card
import com.evvario.app.ui.theme.TextPrimary
import com.evvario.app.ui.theme.TextSecondary
import com.evvario.app.ui.theme.TextTertiary

// Строки профиля: история и избранное со счётчиками, качество видео и «О приложении».
@Composable
fun ProfileSettings(
    progress: List<WatchProgress>,
    onOpenHistory: () -> Unit,
    favorites: Set<Int>,
    onOpenFavorites: () -> Unit,
    quality: VideoQuality,
    onOpenQualityDialog: () -> Unit,
    onOpenAboutDialog: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).clip(RoundedCornerShape(18.dp)).background(Card)) {
        SettingsRow(Icons.Rounded.History, "История", progress.size.toString(), onOpenHistory)
        SettingsRow(Icons.Rounded.Favorite, "Избранное", favorites.size.toString(), onOpenFavorites)
        SettingsRow(Icons.Rounded.HighQuality, "Качество видео", quality.label, onOpenQualityDialog)
        SettingsRow(Icons.Rounded.Info, "О приложении", null, onOpenAboutDialog)
    }
    Spacer(Modifier.height(20.dp))
}

@Composable
private fun SettingsRow(icon: ImageVector, label: String, value: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = Accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (value != null) Text(value, color = TextSecondary, fontSize = 13.sp)
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = TextTertiary, modifier = Modifier.size(20.dp))
    }
}
