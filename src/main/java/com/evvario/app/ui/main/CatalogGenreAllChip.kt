/*
 * Renders the chip that clears the shared genre filter.
 */
package com.evvario.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evvario.app.ui.components.GenreChip

@Composable
internal fun CatalogGenreAllChip(genreId: MutableState<Int?>) {
    GenreChip(
        name = "Все",
        selected = genreId.value == null,
        onClick = { genreId.value = null }
    )
}
