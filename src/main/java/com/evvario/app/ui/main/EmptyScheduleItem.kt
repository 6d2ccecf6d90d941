/*
 * Shows the failed schedule state with a retry button. The message comes from the shared error
 * state, and the button only increments retryKey, leaving the reload to whatever observes that
 * key.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvario.app.ui.components.EmptyState

internal class EmptyScheduleItem(
    private val error: MutableState<String?>,
    private val retryKey: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyState(
            icon = Icons.Rounded.Refresh,
            title = "Расписание недоступно",
            subtitle = error.value ?: "Проверьте подключение к интернету.",
            actionLabel = "Повторить",
            // Bumping the key restarts the schedule loading
            onAction = { retryKey.intValue = retryKey.intValue + 1 },
        )
    }
}
