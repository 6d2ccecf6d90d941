/*
 * Builds the home tab from three remembered lists and the watch progress passed in. One effect
 * loads the latest and recommended lists, and another loads the titles behind the progress
 * entries. Both are keyed on the retry counter, so the error card's retry button re-runs them.
 * Progress entries are sorted newest first and joined to the loaded titles to feed the continue
 * row. A single LazyColumn then lays out the greeting and search entry, the featured title, the
 * continue row, a spinner or error card while nothing is loaded, and the two carousels.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.Anime
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.Session
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.components.AnimeImage
import com.evvario.app.ui.components.EmptyState
import com.evvario.app.ui.components.SectionHeader
import com.evvario.app.ui.theme.Accent
import com.evvario.app.ui.theme.Card
import com.evvario.app.ui.theme.TextPrimary
import com.evvario.app.ui.theme.TextSecondary
import com.evvario.app.ui.theme.TextTertiary
import com.evvario.app.ui.theme.divider

// Главная вкладка: приветствие, поиск, главный тайтл, «Продолжить просмотр» и подборки.
@Composable
fun HomeScreen(
    session: Session,
    favorites: Set<Int>,
    progress: List<WatchProgress>,
    onOpenAnime: (Anime) -> Unit,
    onPlayEpisode: (Anime, Int) -> Unit,
    onToggleFavorite: (Anime) -> Unit,
    onOpenHistory: () -> Unit,
    onSearch: () -> Unit,
    onCatalog: () -> Unit,
) {
    // These lists live only as long as this composable stays in the composition; remember has no
    // key here, so only the effects below refill them.
    var latest by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var recommended by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var watching by remember { mutableStateOf<List<Anime>>(emptyList()) }
    // Starts true so the very first frame shows the spinner rather than an empty column.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is only incremented, and each new value restarts both LaunchedEffects keyed on
    // it.
    var retry by remember { mutableIntStateOf(0) }

    // Runs on first composition and again whenever retry changes; a change cancels any run still
    // in progress before the new one starts.
    LaunchedEffect(retry) {
        loading = true
        error = null
        // The two calls run one after the other. The pair exists only when both return, so a
        // failure in either leaves both lists as they were.
        runCatching { CatalogRepository.latest() to CatalogRepository.recommended() }
            .onSuccess { (fresh, picks) -> latest = fresh; recommended = picks }
            .onFailure { error = it.message ?: "Проверьте подключение к сети" }
        // Reached after success or failure, so the spinner goes away once the attempt ends.
        loading = false
    }
    // Сначала недавно просмотренные.
    val recent = remember(progress) { progress.sortedByDescending { it.updatedAt } }
    LaunchedEffect(recent, retry) {
        // Any failure becomes an empty list, which hides the continue row instead of raising the
        // error card.
        watching = runCatching { CatalogRepository.byIds(recent.map { it.animeId }) }.getOrDefault(emptyList())
    }
    // Keeps the order of recent and drops entries whose title did not load. For example, recent
    // ids 5 then 2, with watching holding only title 2, yield one pair: title 2 with its progress.
    val continueItems = recent.mapNotNull { item -> watching.find { it.id == item.animeId }?.let { it to item } }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 110.dp)
    ) {
        // The greeting, catalog button and search entry share one lazy item, so they scroll as a
        // single block.
        item {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Привет, ${session.name}", color = TextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
                    Text("Что посмотрим сегодня?", color = TextSecondary, fontSize = 13.sp)
                }
                Text(
                    "Каталог",
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Card).clickable(onClick = onCatalog)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Accent,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
            }
            // Не поле ввода: нажатие открывает вкладку поиска.
            Row(
                Modifier.fillMaxWidth().padding(20.dp).height(48.dp).clip(RoundedCornerShape(14.dp))
                    .background(Card).clickable(onClick = onSearch).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Search, contentDescription = null, tint = TextTertiary, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text("Поиск аниме", color = TextTertiary, fontSize = 14.sp)
            }
        }
        // The first latest title doubles as the featured card; with an empty list there is no
        // featured item at all.
        latest.firstOrNull()?.let { featured ->
            item { FeaturedCard(featured, featured.id in favorites, onOpenAnime, onToggleFavorite) }
        }
        if (continueItems.isNotEmpty()) {
            item {
                HomeSectionHeader("Продолжить просмотр", "Все", onOpenHistory)
                LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keyed by anime id, so a card keeps its identity when the order of recent
                    // changes.
                    items(continueItems, key = { it.first.id }) { (anime, item) ->
                        ContinueCard(anime, item) { onPlayEpisode(anime, item.episode) }
                    }
                }
            }
        }
        // Shown only while latest is empty; once titles exist, later loading states show no
        // spinner.
        if (loading && latest.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Accent)
                }
            }
        }
        // Also limited to an empty latest list. error is a delegated var and cannot be smart-cast,
        // hence the ?: fallback; the retry action bumps the counter and re-runs both effects.
        if (error != null && latest.isEmpty()) {
            item {
                EmptyState(
                    icon = Icons.Rounded.CloudOff,
                    title = "Не удалось загрузить",
                    subtitle = error ?: "",
                    actionLabel = "Повторить",
                    onAction = { retry += 1 }
                )
            }
        }
        // Each carousel appears only once its list is non-empty, so a failed load shows neither.
        if (latest.isNotEmpty()) item { AnimeRow("Новые серии", latest, onOpenAnime) }
        if (recommended.isNotEmpty()) item { AnimeRow("Рекомендуем", recommended, onOpenAnime) }
    }
}

/**
 * With no action text, only the title is drawn, which is how AnimeRow calls it; the default
 * onAction is then never used.
 */
@Composable
private fun HomeSectionHeader(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SectionHeader(title, Modifier.weight(1f))
        if (action != null) {
            Text(action, modifier = Modifier.clickable(onClick = onAction), color = Accent, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        }
    }
}

/**
 * Layers are drawn in this order: banner or poster, a gradient that darkens the bottom to 80%
 * black behind the text, the title block, and the favorite button at the top right.
 */
@Composable
private fun FeaturedCard(anime: Anime, isFavorite: Boolean, onOpenAnime: (Anime) -> Unit, onToggleFavorite: (Anime) -> Unit) {
    Box(
        Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(200.dp).clip(RoundedCornerShape(22.dp))
            .background(Card).clickable { onOpenAnime(anime) }
    ) {
        AnimeImage(anime.bannerUrl ?: anime.posterUrl, anime.posterFallbackUrl, anime.bannerRes, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text(anime.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${anime.year} • ${anime.mainGenre}", color = TextSecondary, fontSize = 12.sp)
        }
        // The inner clickable takes taps on the heart first, so toggling a favorite does not also
        // open the title.
        Box(
            Modifier.align(Alignment.TopEnd).padding(12.dp).size(40.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f)).clickable { onToggleFavorite(anime) },
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Rounded.Favorite, contentDescription = "В избранное", tint = if (isFavorite) Accent else Color.White, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * One card of the continue row: poster, title, episode number and a bar for the watched share. The
 * bar reads item.fraction through a lambda, and the indicator clamps the value to 0..1, so 1.3
 * draws as a full bar.
 */
@Composable
private fun ContinueCard(anime: Anime, item: WatchProgress, onClick: () -> Unit) {
    Row(
        Modifier.width(250.dp).clip(RoundedCornerShape(16.dp)).background(Card).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AnimeImage(anime.posterUrl, anime.posterFallbackUrl, anime.posterRes, Modifier.size(56.dp, 78.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(anime.title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text("Серия ${item.episode}", color = TextSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { item.fraction },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)),
                color = Accent,
                trackColor = divider
            )
        }
    }
}

/**
 * A section header without an action, then 120 by 170dp posters keyed by id. Unlike AnimeGridItem,
 * the rating line is printed for every title, including a zero rating.
 */
@Composable
private fun AnimeRow(title: String, items: List<Anime>, onOpenAnime: (Anime) -> Unit) {
    HomeSectionHeader(title)
    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items, key = { it.id }) { anime ->
            Column(Modifier.width(120.dp).clip(RoundedCornerShape(14.dp)).clickable { onOpenAnime(anime) }) {
                AnimeImage(anime.posterUrl, anime.posterFallbackUrl, anime.posterRes, Modifier.size(120.dp, 170.dp).clip(RoundedCornerShape(14.dp)))
                Spacer(Modifier.height(6.dp))
                Text(anime.title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("★ %.1f".format(anime.rating), color = TextTertiary, fontSize = 11.sp)
            }
        }
    }
}
