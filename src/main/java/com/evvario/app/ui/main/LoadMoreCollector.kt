/*
 * Receives a stream of item indices and starts the next page load once an index comes close to the
 * end of the loaded list.
 */
package com.evvario.app.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvario.app.data.Anime

import kotlinx.coroutines.flow.FlowCollector

class LoadMoreCollector(
    private val listState: MutableState<List<Anime>>,
    private val loadingState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val totalPagesState: MutableIntState,
    private val genreIdState: MutableState<Int?>,
    private val sortState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val totalState: MutableIntState,
    private val errorState: MutableState<String?>,
) : FlowCollector<Int> {
        // Подгружаем следующую страницу, когда видимый элемент близок к концу списка
        override suspend fun emit(value: Int) {
            // Example: with 20 items, any index of 16 or more qualifies. The loading and page
            // checks stop a second load while one is pending and stop any load after the last
            // page. An empty list gives -4, so every index qualifies.
            if (value >= listState.value.size - 4 && !loadingState.value && pageState.intValue < totalPagesState.intValue)
                loadNext(loadingState, pageState, totalPagesState, genreIdState, sortState, queryState, listState, totalState, errorState)
        }
    }
