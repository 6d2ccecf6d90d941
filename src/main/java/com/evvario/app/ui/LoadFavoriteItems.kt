/*
 * Replaces the given item list with the catalog entries for the current favorite ids.
 */
package com.evvario.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evvario.app.data.Anime
import com.evvario.app.data.CatalogRepository

internal suspend fun loadFavoriteItems(
    favoritesState: State<Set<Int>>,
    itemsState: MutableState<List<Anime>>,
) {
    itemsState.value = runCatching {
        CatalogRepository.byIds(favoritesState.value.toList())
    }.getOrElse {
        // Any failure in the lookup clears the list instead of propagating.
        emptyList()
    }
}
