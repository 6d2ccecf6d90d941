/*
 * Renders the catalog's error state as a lazy grid item with a retry action. The subtitle is the
 * stored error message, or a default connection hint when that message is null. Both values are
 * read from shared state on each composition.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvario.app.ui.components.EmptyState

/**
 * Holds references to state objects owned by the caller, so changes made elsewhere show on the
 * next composition and the retry writes into the caller's key.
 */
internal class CatalogErrorItem(
    private val error: MutableState<String?>,
    private val reloadKey: MutableIntState
) {
    // Bumping the reload key makes the catalog load again.
    @Composable
    operator fun invoke(scope: LazyGridItemScope) = EmptyState(
        icon = Icons.Rounded.PlayArrow,
        title = "Каталог недоступен",
        subtitle = error.value ?: "Проверьте соединение с интернетом.",
        actionLabel = "Повторить",
        onAction = { reloadKey.intValue += 1 }
    )
}
