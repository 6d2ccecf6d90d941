/*
 * Looks up the catalog entries for every anime in the watch-progress list and stores them in the
 * given state.
 */
package com.evvario.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evvario.app.data.Anime
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.WatchProgress

internal suspend fun loadHistoryItems(
    progress: State<List<WatchProgress>>,
    items: MutableState<List<Anime>>,
) {
    // Any failure of the lookup stores an empty list instead of throwing.
    items.value = runCatching {
        CatalogRepository.byIds(progress.value.map { it.animeId })
    }.getOrDefault(emptyList())
}
