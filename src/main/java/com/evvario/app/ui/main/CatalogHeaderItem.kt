/*
 * Draws the catalog grid's header from state owned by the caller: a title, a count line, a search
 * field and two horizontal chip rows for genre and sort. Values such as total, query and genres
 * are read during composition, so a change to them recomposes the header. The search field writes
 * each edit straight back into query. The genre and sort chips are given the shared state objects
 * rather than plain values.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.data.AniLibriaApi
import com.evvario.app.ui.components.SearchField
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary

// Grid header: title, counter, search field, genre and sort chip rows.
internal class CatalogHeaderItem(
    private val total: MutableIntState,
    private val query: MutableState<String>,
    private val genreId: MutableState<Int?>,
    private val genres: MutableState<List<AniLibriaApi.Genre>>,
    private val sort: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "Каталог",
                color = textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.4).sp
            )

            Spacer(Modifier.height(4.dp))

            // A total of 0 or less shows the tagline instead of a count, so the header never reads
            // a zero count. A total of 42 gives "42 тайтлов".
            Text(
                text = if (total.intValue > 0) "${total.intValue} тайтлов" else "Аниме с реальной озвучкой",
                color = textSecondary,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(16.dp))

            // The field is controlled: it shows query.value, and each change replaces that value,
            // which recomposes everything that reads it.
            SearchField(query = query.value, onChange = { query.value = it })

            Spacer(Modifier.height(14.dp))

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The "all" chip always comes first and gets only the selected genre id, so the
                // genre chips sit after it.
                item { CatalogGenreAllChip(genreId = genreId) }
                // Genre chips are built by position in the current genres list, so an empty list
                // leaves only the "all" chip. Each chip gets the list state and its index rather
                // than a genre value.
                items(genres.value.size) { index ->
                    CatalogGenreChip(genres, genreId, index)
                }
            }

            Spacer(Modifier.height(10.dp))

            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip for each entry of sortOptions, and each gets its index and the shared
                // sort state.
                items(sortOptions.size) { index -> CatalogSortChip(sort = sort, index = index) }
            }

            Spacer(Modifier.height(4.dp))
        }
    }
}
