/*
 * Renders one sort option as a chip bound to the shared sort state.
 */
package com.evvario.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evvario.app.ui.components.GenreChip

@Composable
internal fun CatalogSortChip(sort: MutableState<String>, index: Int) {
    // The value goes into sort on tap, and the label is displayed.
    val (value, label) = sortOptions[index]
    GenreChip(name = label, selected = sort.value == value, onClick = { sort.value = value })
}
