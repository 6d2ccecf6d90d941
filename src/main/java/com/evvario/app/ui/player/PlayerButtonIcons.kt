package com.evvario.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvario.app.ui.components.AppIcons

/**
 * Back arrow at 22 dp in solid white; the AutoMirrored variant flips in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(22.dp),
        tint = Color.White,
    )
}

/**
 * Previous-episode icon, drawn larger at 28 dp in 90% opaque white.
 */
internal val previousEpisodeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.skipPrevious,
        contentDescription = "Предыдущая серия",
        modifier = Modifier.size(28.dp),
        tint = Color.White.copy(alpha = 0.9f)
    )
}
/**
 * Same 28 dp size and 0.9 alpha as the previous-episode icon.
 */
internal val nextEpisodeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.skipNext,
        contentDescription = "Следующая серия",
        modifier = Modifier.size(28.dp),
        tint = Color.White.copy(alpha = 0.9f)
    )
}
