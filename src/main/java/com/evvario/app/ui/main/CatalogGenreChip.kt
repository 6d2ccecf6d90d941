/*
 * Renders the genre at the given index as a chip that selects its id on tap.
 */
package com.evvario.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evvario.app.data.AniLibriaApi
import com.evvario.app.ui.components.GenreChip

@Composable
internal fun CatalogGenreChip(genres: MutableState<List<AniLibriaApi.Genre>>, genreId: MutableState<Int?>, index: Int) {
    // Index must lie within the current list, or this lookup throws.
    val g = genres.value[index]
    GenreChip(name = g.name, selected = genreId.value == g.id, onClick = { genreId.value = g.id })
}
