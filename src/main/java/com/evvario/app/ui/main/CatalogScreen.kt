package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvario.app.data.AniLibriaApi
import com.evvario.app.data.Anime
import com.evvario.app.data.CatalogRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val sortOptions = listOf(
    "FRESH_AT_DESC" to "Новые",
    "RATING_DESC" to "По рейтингу",
    "YEAR_DESC" to "По году",
)

@Composable
fun CatalogScreen(onOpenAnime: (Anime) -> Unit) {
    var query by remember { mutableStateOf("") }
    var genreId by remember { mutableStateOf<Int?>(null) }
    var sort by remember { mutableStateOf(sortOptions.first().first) }
    var genres by remember { mutableStateOf<List<AniLibriaApi.Genre>>(emptyList()) }
    var items by remember { mutableStateOf<List<Anime>>(emptyList()) }
    // Starting at 1 of 1 keeps loadNext idle until the first result sets the real totals.
    var page by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(1) }
    var total by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only used as an effect key: bumping it re-runs the first-page load with unchanged filters.
    var retryToken by remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    suspend fun loadNext() {
        // Scroll and the footer button can both call this, so the loading flag stops a second
        // request for the same page.
        if (loading || page >= totalPages) return
        loading = true
        runCatching {
            CatalogRepository.catalog(page + 1, genreId, sort, query.takeIf { it.isNotBlank() })
        }.onSuccess { result ->
            items = items + result.items.filter { loaded -> items.none { it.id == loaded.id } }
            page = result.page
            totalPages = result.totalPages
            total = result.total
        }.onFailure { error = it.message }
        loading = false
    }

    LaunchedEffect(Unit) {
        genres = CatalogRepository.genres()
    }

    LaunchedEffect(query, genreId, sort, retryToken) {
        // Debounce typed search queries
        if (query.isNotBlank()) delay(400)
        loading = true
        error = null
        runCatching {
            CatalogRepository.catalog(1, genreId, sort, query.takeIf { it.isNotBlank() })
        }.onSuccess { result ->
            items = result.items
            page = result.page
            totalPages = result.totalPages
            total = result.total
        }.onFailure {
            error = it.message ?: "Не удалось загрузить каталог"
            // Clearing the list makes the full-width error item with the retry button appear.
            items = emptyList()
        }
        loading = false
    }

    // Restarts whenever the item count, page total or loading flag changes, so the collector
    // always reads fresh values. It does nothing while the list is empty or the last page is
    // loaded.
    LaunchedEffect(gridState, items.size, totalPages, loading) {
        if (items.isEmpty() || page >= totalPages) return@LaunchedEffect
        // The item count includes the header and the footer. With 20 titles there are 22 items, so
        // the next page loads once index 18 or later is visible.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect { last ->
                if (!loading && page < totalPages && last >= gridState.layoutInfo.totalItemsCount - 4) {
                    loadNext()
                }
            }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        state = gridState,
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            CatalogHeader(
                total = total,
                query = query,
                selectedGenreId = genreId,
                genres = genres,
                sort = sort,
                onQueryChange = { query = it },
                onGenreChange = { genreId = it },
                onSortChange = { sort = it },
            )
        }

        if (loading && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { CatalogLoadingItem() }
        }

        if (error != null && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CatalogErrorItem(error = error, onRetry = { retryToken += 1 })
            }
        }

        // Shown only after a finished load that returned nothing without an error.
        if (!loading && error == null && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { CatalogEmptyItem() }
        }

        items(items, key = { it.id }) { anime ->
            AnimeGridItem(anime = anime, onClick = { onOpenAnime(anime) })
        }

        if (items.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CatalogFooter(
                    loading = loading,
                    page = page,
                    totalPages = totalPages,
                    error = error,
                    onLoadMore = { scope.launch { loadNext() } },
                )
            }
        }
    }
}
