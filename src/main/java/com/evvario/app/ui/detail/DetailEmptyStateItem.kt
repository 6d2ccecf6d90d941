/*
 * Renders a spaced empty-state block with a retry button for a lazy list item when loading fails.
 * Both states come from the caller and are shared with it: error supplies the subtitle, and
 * pressing retry only increments retryKey.
 */
package com.evvario.app.ui.detail

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvario.app.ui.components.EmptyState

@Suppress("FunctionName")
internal class DetailEmptyStateItem(
    private val retryKey: MutableIntState,
    private val error: MutableState<String?>
) {

    @Composable
    fun LazyItemScope.DetailEmptyStateContent() {
        Spacer(Modifier.height(14.dp))

        // Keyed on the state holder rather than its value, so the same lambda is kept while the
        // counter changes. Each tap adds one, for example 3 becomes 4.
        val action = remember(retryKey) {
            { retryKey.intValue = retryKey.intValue + 1 }
        }

        EmptyState(
            icon = Icons.Rounded.PlayArrow,
            title = "Серии не загрузились",
            subtitle = error.value ?: "Проверьте подключение к интернету.",
            actionLabel = "Повторить",
            onAction = action
        )
    }
}
