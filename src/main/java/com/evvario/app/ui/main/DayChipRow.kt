/*
 * Renders a horizontal row of day filter chips bound to selectedDay, where 0 means no day filter
 * and 1 to 7 pick one day. Each chip reads the state to show its selection and writes it on click,
 * so anything else reading the same state recomposes along with it.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DayChipRow(
    private val selectedDay: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(20.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The leading chip always resets the filter to 0.
            item {
                DayChip(
                    text = "Все",
                    selected = selectedDay.intValue == 0,
                    onClick = { selectedDay.intValue = 0 },
                )
            }
            // Index i reads dayShort[i], so dayShort must hold at least seven entries; for example
            // i = 2 gives d = 3.
            items(7) { i ->
                val d = i + 1
                DayChip(
                    text = dayShort[i],
                    selected = selectedDay.intValue == d,
                    // Tapping the already selected day clears the filter
                    onClick = { selectedDay.intValue = if (selectedDay.intValue == d) 0 else d },
                )
            }
        }
    }
}
