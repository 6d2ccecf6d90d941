package com.evvario.app.ui.detail

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Заголовок раздела отзывов с отступами сверху и снизу
internal val lambda1: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(22.dp))
    com.evvario.app.ui.components.SectionHeader("Отзывы Shikimori", androidx.compose.ui.Modifier.padding(horizontal = 20.dp))
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(10.dp))
}
