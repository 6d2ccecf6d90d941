package com.evvario.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.Session
import com.evvario.app.ui.theme.AccentGradient
import com.evvario.app.ui.theme.TextPrimary
import com.evvario.app.ui.theme.TextSecondary

// Шапка профиля: круглый аватар с первой буквой имени, имя и почта (или способ входа).
@Composable
fun ProfileHeader(session: Session) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(Brush.linearGradient(AccentGradient)),
            contentAlignment = Alignment.Center
        ) {
            Text(session.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 26.sp)
        }
        Spacer(Modifier.size(14.dp))
        Column {
            Text(session.name, color = TextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
            Text(session.email.ifBlank { session.provider }, color = TextSecondary, fontSize = 13.sp)
        }
    }
}
