package com.evvario.app.ui.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvario.app.ui.components.SectionHeader

// Заголовок раздела отзывов с отступами сверху и снизу
internal val reviewsHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(22.dp))
    SectionHeader("Отзывы Shikimori", Modifier.padding(horizontal = 20.dp))
    Spacer(Modifier.height(10.dp))
}
