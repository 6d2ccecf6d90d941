/*
 * Builds a search screen whose remembered state drives a single lazy list. One effect loads the
 * top-rated titles and the genre list once, on first composition. A second effect reruns whenever
 * the query, genre, country or retry counter changes. It fetches either a text search or a
 * rating-sorted catalog page, then narrows the result by country through Shikimori. With no filter
 * set, the list shows popular query chips and the top titles; otherwise it shows a header followed
 * by loading, error, empty or result rows.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvario.app.data.AniLibriaApi
import com.evvario.app.data.Anime
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.ShikimoriApi
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * Tapping one of these writes it into the query, which starts a search through the keyed effect
 * below.
 */
val popularQueries = listOf("Фрирен", "Атака титанов", "Магическая битва", "Ван-Пис", "Семья шпиона", "Тетрадь смерти", "Романтика", "Фэнтези")


@Composable
fun SearchScreen(
    onOpenAnime: (Anime) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var topAnime by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var topLoading by remember { mutableStateOf(true) }
    // Its value is never read; it only serves as an effect key, so incrementing it reruns the same
    // search unchanged.
    var retry by remember { mutableIntStateOf(0) }
    var genreId by remember { mutableStateOf<Int?>(null) }
    var genres by remember { mutableStateOf<List<AniLibriaApi.Genre>>(emptyList()) }
    var country by remember { mutableStateOf(CountryFilter.ANY) }
    // Recomputed on every composition. For example, a blank query, no genre and country ANY give
    // false, which selects the idle view.
    val hasFilters = query.isNotBlank() || genreId != null || country != CountryFilter.ANY

    LaunchedEffect(Unit) {
        // A failed topRated call becomes an empty list, which leads to the empty-top message.
        // Twelve titles are requested but at most ten are kept.
        topAnime = runCatching { CatalogRepository.topRated(12) }.getOrDefault(emptyList()).take(10)
        // Cleared before genres are fetched, so the top list can render without waiting for the
        // genre request.
        topLoading = false
        genres = CatalogRepository.genres()
    }

    // Changing any key cancels the running block. A keystroke during the 400 ms delay therefore
    // drops the older search before it reaches the network.
    LaunchedEffect(query, genreId, country, retry) {
        if (!hasFilters) {
            results = emptyList()
            error = null
            loading = false
            return@LaunchedEffect
        }
        // Debounce typing before hitting the network.
        if (query.isNotBlank()) delay(400)
        loading = true
        error = null
        runCatching {
            // Plain search is used only for text with no genre. A genre, alone or combined with
            // text, goes through catalog with the text passed as a filter.
            val base = if (query.isNotBlank() && genreId == null) {
                CatalogRepository.search(query)
            } else {
                CatalogRepository.catalog(
                    page = 1,
                    genreId = genreId,
                    sorting = "RATING_DESC",
                    query = query.takeIf { it.isNotBlank() },
                    limit = 30,
                ).items
            }
            // Country is resolved through Shikimori, so only titles with a known id can match.
            val selected = country.country ?: return@runCatching base
            val countries = ShikimoriApi.countries(base.mapNotNull { it.shikimoriId })
            base.filter { countries[it.shikimoriId] == selected }
        }.onSuccess { results = it }.onFailure {
            // A newer run cancelled this one and owns the screen now.
            if (it is CancellationException) throw it
            error = "Проверьте подключение к интернету и попробуйте ещё раз."
            results = emptyList()
        }
        // Reached after both success and failure, but not after cancellation, because that
        // exception is rethrown above.
        loading = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(top = 12.dp, bottom = 110.dp),
    ) {
        item {
            searchField(query) { query = it }
        }
        item {
            genreFilter(selected = genreId, genres = genres) { genreId = it }
        }
        item {
            countryFilter(selected = country) { country = it }
        }
        if (!hasFilters) {
            item { searchHint(popularQueries) { query = it } }
            when {
                // The placeholder appears only while the first load is pending and nothing has
                // arrived yet.
                topLoading && topAnime.isEmpty() -> item { loadingTopPlaceholder() }
                topAnime.isEmpty() -> item { emptyTopMessage() }
                else -> items(topAnime, key = { it.id }) { anime ->
                    animeItem(anime = anime, onClick = { onOpenAnime(anime) })
                }
            }
        } else {
            item { resultsHeader(loading = loading, error = error, results = results) }
            when {
                // Loading is checked first, so a stale error or stale results are hidden until the
                // current run finishes.
                loading -> item { loadingIndicator(country) }
                error != null -> item { errorMessage(error, onRetry = { retry++ }) }
                results.isEmpty() -> item { emptyResultsMessage() }
                else -> items(results, key = { it.id }) { anime ->
                    animeItem(anime = anime, onClick = { onOpenAnime(anime) })
                }
            }
        }
    }
}
