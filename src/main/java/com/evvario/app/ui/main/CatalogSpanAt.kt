/*
 * Adapts a span function for one anime to the grid's span callback, which works by position. Each
 * position is looked up in the given list before the span is chosen.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.evvario.app.data.Anime

class CatalogSpanAt(
    private val span: (LazyGridItemSpanScope, Anime) -> GridItemSpan,
    private val items: List<Anime>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must be within items, because a position outside the list makes the lookup
        // throw.
        return span(scope, items[index])
    }
}
