/*
 * Shows the schedule section title chosen from selectedDay, where 0 means the whole week, framed
 * by fixed vertical spacing above and below.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvario.app.ui.components.SectionHeader

internal class ScheduleHeaderItem(
    private val selectedDay: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(20.dp))
        val dayIndex = selectedDay.intValue
        SectionHeader(
            title = if (dayIndex == 0) "На этой неделе" else "Выходят в ${dayFull(dayIndex)}",
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        Spacer(Modifier.height(10.dp))
    }
}
