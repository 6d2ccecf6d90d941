package com.evvario.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Back arrow at 22 dp in solid white; the AutoMirrored variant flips in right-to-left layouts.
 */
internal val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Назад",
        modifier = androidx.compose.ui.Modifier.size(22.dp),
        tint = androidx.compose.ui.graphics.Color.White,
    )
}

/**
 * Previous-episode icon, drawn larger at 28 dp in 90% opaque white.
 */
internal val lambda2: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = com.evvario.app.ui.components.AppIcons.skipPrevious,
        contentDescription = "Предыдущая серия",
        modifier = androidx.compose.ui.Modifier.size(28.dp),
        tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f)
    )
}
/**
 * Same 28 dp size and 0.9 alpha as the previous-episode icon.
 */
internal val lambda3: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = com.evvario.app.ui.components.AppIcons.skipNext,
        contentDescription = "Следующая серия",
        modifier = androidx.compose.ui.Modifier.size(28.dp),
        tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f)
    )
}
/**
 * Same icon, size and tint as lambda1; screen readers announce its contentDescription.
 */
internal val lambda4: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Назад",
        modifier = androidx.compose.ui.Modifier.size(22.dp),
        tint = androidx.compose.ui.graphics.Color.White
    )
}
