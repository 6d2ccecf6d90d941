/*
 * Shows a searchable, filterable two-column anime catalog that reloads page 1 whenever the query,
 * genre, sort or retry counter changes, and appends later pages as the user scrolls. All screen
 * state lives in MutableState holders created here. The holders themselves, not just their values,
 * are handed to the header, error and footer rows, the scroll collector and loadNext, which read
 * and write the same state. A reload replaces the list and page counters, while loadNext appends
 * to them.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * The first value of each pair is passed as the sort argument to CatalogRepository.catalog, and
 * the first pair's value is the initial sort.
 */
internal val sortOptions = listOf(
    "FRESH_AT_DESC" to "Новые",
    "RATING_DESC" to "По рейтингу",
    "YEAR_DESC" to "По году",
)

@Composable
fun CatalogScreen(onOpenAnime: (Anime) -> Unit) {
    // Each state is kept as its holder object so it can be shared with the helper rows and
    // loadNext, which change it outside this function.
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val genreIdState = remember { mutableStateOf<Int?>(null) }
    val genreId by genreIdState
    val sortState = remember { mutableStateOf(sortOptions.first().first) }
    val sort by sortState
    val genresState = remember { mutableStateOf<List<AniLibriaApi.Genre>>(emptyList()) }
    var genres by genresState
    val itemsState = remember { mutableStateOf<List<Anime>>(emptyList()) }
    var items by itemsState
    // Page and totalPages both start at 1, so page >= totalPages holds and nothing pages ahead
    // before the first result arrives.
    val pageState = remember { mutableIntStateOf(1) }
    var page by pageState
    val totalPagesState = remember { mutableIntStateOf(1) }
    var totalPages by totalPagesState
    val totalState = remember { mutableIntStateOf(0) }
    var total by totalState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val retryState = remember { mutableIntStateOf(0) }
    val retryToken by retryState
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition, independent of the filters.
    LaunchedEffect(Unit) {
        genres = CatalogRepository.genres()
    }

    // Any key change cancels the running block, so each keystroke restarts the 400 ms wait. Only a
    // query left unchanged that long is fetched, and a blank query fetches at once.
    LaunchedEffect(query, genreId, sort, retryToken) {
        // Debounce typed search queries
        if (query.isNotBlank()) delay(400)
        loading = true
        error = null
        runCatching {
            CatalogRepository.catalog(1, genreId, sort, query.takeIf { it.isNotBlank() })
        }.onSuccess { result ->
            items = result.items
            // The page counters are taken from the response, so paging continues from whatever
            // page the server reports.
            page = result.page
            totalPages = result.totalPages
            total = result.total
        }.onFailure {
            // A newer run cancelled this one and owns the screen now.
            if (it is CancellationException) throw it
            // Clearing the list makes items.isEmpty() true, which is the condition for the error
            // row below.
            error = it.message ?: "Не удалось загрузить каталог"
            items = emptyList()
        }
        // A cancelled run never reaches this line. The run that replaced it sets loading itself.
        loading = false
    }

    // Restarts whenever the item count or page total changes; the collector reads the states
    // themselves, so the loading flag is no key (a restart would cancel the page it is loading).
    // It does nothing while the list is empty or the last page is loaded.
    LaunchedEffect(gridState, items.size, totalPages) {
        if (items.isEmpty() || page >= totalPages) return@LaunchedEffect
        // The grid index counts the header as 0 and is compared with the title count: with 20
        // titles the next page loads once index 16 or later is visible.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(LoadMoreCollector(itemsState, loadingState, pageState, totalPagesState, genreIdState, sortState, queryState, totalState, errorState))
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        state = gridState,
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header spans both columns and is always grid index 0, ahead of every title.
        item(span = { GridItemSpan(maxLineSpan) }) {
            CatalogHeaderItem(totalState, queryState, genreIdState, genresState, sortState)(this)
        }

        // The loading, error and empty rows appear only while the list is empty. Once titles
        // exist, these states have no full-width row here.
        if (loading && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { CatalogLoadingItem() }
        }

        if (error != null && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CatalogErrorItem(errorState, retryState)(this)
            }
        }

        if (!loading && error == null && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { CatalogEmptyItem() }
        }

        // Items are keyed by anime id, and a lazy grid rejects duplicate keys, which is why
        // loadNext drops ids that are already listed. A null span gives each title one cell.
        items(count = items.size, key = CatalogKeyAt({ (it as Anime).id }, items), span = null, contentType = CatalogContentTypeAt(CatalogNoContentType, items)) { index ->
            val anime = items[index]
            AnimeGridItem(anime = anime, onClick = CatalogAnimeClick(onOpenAnime, anime))
        }

        // The footer is added only after at least one title has loaded.
        if (items.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CatalogFooterItem(loadingState, pageState, totalPagesState, scope, genreIdState, sortState, queryState, itemsState, totalState, errorState)(this)
            }
        }
    }
}

/**
 * Fetches the page after the current one with the current filters and merges it into the shared
 * list and counters.
 */
internal suspend fun loadNext(
    loadingState: MutableState<Boolean>,
    pageState: MutableIntState,
    totalPagesState: MutableIntState,
    genreIdState: MutableState<Int?>,
    sortState: MutableState<String>,
    queryState: MutableState<String>,
    listState: MutableState<List<Anime>>,
    totalState: MutableIntState,
    errorState: MutableState<String?>,
) {
    var loading by loadingState
    var page by pageState
    var totalPages by totalPagesState
    val genreId by genreIdState
    val sort by sortState
    val query by queryState
    var items by listState
    var total by totalState
    var error by errorState
    // Stops a second request while one is running and stops requests past the last page. For
    // example, page 3 of 3 returns at once.
    if (loading || page >= totalPages) return
    loading = true
    runCatching {
        CatalogRepository.catalog(page + 1, genreId, sort, query.takeIf { it.isNotBlank() })
    }.onSuccess { result ->
        items = items + result.items.filter { loaded -> items.none { it.id == loaded.id } }
        page = result.page
        totalPages = result.totalPages
        total = result.total
    }.onFailure { if (it is CancellationException) throw it; error = it.message }
    loading = false
}
