package com.evvario.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.Anime
import com.evvario.app.ui.theme.Accent
import com.evvario.app.ui.theme.Card
import com.evvario.app.ui.theme.TextPrimary

// Шапка списка: «Назад», заголовок и число тайтлов.
@Composable
fun LibraryListHeader(items: List<Anime>, onBack: () -> Unit, title: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(Card).clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад", tint = TextPrimary, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.size(14.dp))
        Text(title, modifier = Modifier.weight(1f), color = TextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        Text(
            items.size.toString(),
            modifier = Modifier.clip(RoundedCornerShape(50)).background(Accent.copy(alpha = 0.15f)).padding(horizontal = 12.dp, vertical = 4.dp),
            color = Accent,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp
        )
    }
}
