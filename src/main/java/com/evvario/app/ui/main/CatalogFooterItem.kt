/*
 * Renders the footer cell of a paged catalog grid. It shows a spinner while a page is loading, a
 * "show more" chip while pages remain, and an end-of-catalog label otherwise. The class holds
 * Compose states that its owner shares with it, plus a coroutine scope. Tapping the chip launches
 * loadNext in that scope and passes it the same states. Changes to the loading, page or
 * total-pages state then recompose this footer into the matching branch.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.data.Anime
import com.evvario.app.ui.components.GenreChip
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All states are held by reference rather than copied, so writes made elsewhere are visible here
 * on the next recomposition.
 */
class CatalogFooterItem(
    private val loadingState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val totalPagesState: MutableIntState,
    private val scope: CoroutineScope,
    private val genreIdState: MutableState<Int?>,
    private val sortState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val listState: MutableState<List<Anime>>,
    private val totalState: MutableIntState,
    private val errorState: MutableState<String?>,
) {
        @Composable operator fun invoke(scope: LazyGridItemScope) {
            Box(
                modifier = Modifier.fillMaxWidth().height(64.dp),
                contentAlignment = Alignment.Center
            ) {
                // Loading is checked first. While a request is in flight, neither the chip nor the
                // end label is shown, so the chip cannot be tapped again. Example: page 3 of 5
                // with no load running shows the chip, and page 5 of 5 shows the end label.
                if (loadingState.value) {
                    // ── Загружаем следующую страницу ──
                    CircularProgressIndicator(Modifier.height(24.dp), color = accent, strokeWidth = 2.dp)
                } else if (pageState.intValue < totalPagesState.intValue) {
                    // ── Есть ещё страницы — кнопка подгрузки ──
                    Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.Top) {
                        // The class's scope has to be qualified because the parameter named scope
                        // shadows it. The load is launched there rather than run inside the click
                        // callback.
                        GenreChip("Показать ещё", selected = false, onClick = {
                            this@CatalogFooterItem.scope.launch { loadNext(loadingState, pageState, totalPagesState, genreIdState, sortState, queryState, listState, totalState, errorState) }
                        })
                    }
                } else {
                    // ── Это была последняя страница — конец каталога ──
                    Text("Это весь каталог", color = textSecondary, fontSize = 11.sp)
                }
            }
        }
    }
