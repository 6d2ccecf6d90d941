/*
 * Renders the card for the nearest release from a precomputed entry and Long? pair plus the shared
 * clock state now. Reading now.longValue inside Content makes the card recompose whenever that
 * clock is updated.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvario.app.data.ScheduleEntry

import kotlin.Pair

internal class NearestReleaseItem(
    private val nearest: Pair<ScheduleEntry, Long?>,
    private val onOpenAnimeId: (Int) -> Unit,
    private val now: MutableLongState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(16.dp))
        val (entry, current) = nearest
        val nowValue = now.longValue
        // Expects the pair's second value to be non-null here. A tap forwards the entry's animeId
        // to onOpenAnimeId.
        NearestReleaseCard(entry, current!!, nowValue, { onOpenAnimeId(entry.animeId) }, Modifier.padding(horizontal = 20.dp))
    }
}
