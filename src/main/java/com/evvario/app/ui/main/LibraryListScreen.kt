/*
 * Shows a scrollable list of anime for two library views, history and favorites, which both hand
 * their data to one shared list screen. LibraryListScreen always puts a header row first, then
 * either a single empty-state row or one row per anime. The two wrappers only supply fixed labels,
 * an icon and, for history, a per-anime subtitle lookup. Row taps and back navigation leave
 * through the caller's callbacks.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.evvario.app.data.Anime
import com.evvario.app.ui.components.EmptyState

@Composable
fun LibraryListScreen(
    title: String,
    emptyIcon: ImageVector,
    emptyTitle: String,
    emptySubtitle: String,
    items: List<Anime>,
    onBack: () -> Unit,
    onOpenAnime: (Anime) -> Unit,
    subtitleFor: (Anime) -> String? = { null },
) {
    // statusBarsPadding keeps the header below the system status bar, and the bottom content
    // padding leaves space after the last row.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentPadding = PaddingValues(top = 10.dp, bottom = 32.dp),
        content = {
            item {
                // The header is emitted even when the list is empty, so the back action stays
                // reachable.
                LibraryListHeader(items = items, onBack = onBack, title = title)
            }
            if (items.isEmpty()) {
                item {
                    EmptyState(
                        icon = emptyIcon,
                        title = emptyTitle,
                        subtitle = emptySubtitle,
                    )
                }
            } else {
                // Compose requires lazy list keys to be unique, so each Anime id may appear only
                // once in items; keying by id lets rows keep their state when the list is
                // reordered.
                items(items.size, key = { index -> items[index].id }) { index ->
                    LibraryListItem(items = items, index = index, subtitleFor = subtitleFor, onOpenAnime = onOpenAnime)
                }
            }
        },
    )
}

@Composable
fun HistoryScreen(
    items: List<Anime>,
    subtitles: Map<Int, String>,
    onBack: () -> Unit,
    onOpenAnime: (Anime) -> Unit,
) {
    // remember keyed on subtitles keeps the same lambda until an unequal map arrives; an anime
    // with no entry in the map gets a null subtitle.
    val subtitleFor = remember(subtitles) { { anime: Anime -> subtitles[anime.id] } }
    LibraryListScreen(
        title = "История",
        emptyIcon = Icons.Rounded.Refresh,
        emptyTitle = "История пуста",
        emptySubtitle = "Запустите любой тайтл — и он появится здесь вместе с прогрессом просмотра.",
        items = items,
        onBack = onBack,
        onOpenAnime = onOpenAnime,
        subtitleFor = subtitleFor,
    )
}

@Composable
fun FavoritesScreen(
    items: List<Anime>,
    onBack: () -> Unit,
    onOpenAnime: (Anime) -> Unit,
) {
    // No subtitleFor is passed, so the default returns null for every row.
    LibraryListScreen(
        title = "Избранное",
        emptyIcon = Icons.Rounded.Favorite,
        emptyTitle = "В избранном пусто",
        emptySubtitle = "Нажмите на сердечко на странице тайтла, чтобы сохранить его здесь.",
        items = items,
        onBack = onBack,
        onOpenAnime = onOpenAnime,
    )
}
