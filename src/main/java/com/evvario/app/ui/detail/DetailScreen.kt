/*
 * Shows one title's page as a single lazy list. The page starts from the entry the caller passes
 * in, then fetches the full release. Once the entry has a Shikimori id, it loads that site's
 * ratings and reviews, and a separate effect loads similar titles. The title data is held in state
 * keyed on animeId, so opening another title starts again from initialAnime. The loading, error,
 * retry and sheet holders are passed as objects to the action and empty-state items. Any change to
 * retryKey restarts the detail fetch. A bottom sheet offers the in-app player, enabled only when
 * the release has streams, or the Kodik search.
 */
package com.evvario.app.ui.detail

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
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.Anime
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.Episode
import com.evvario.app.data.ShikimoriApi
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.components.AnimeImage
import com.evvario.app.ui.components.SectionHeader
import com.evvario.app.ui.components.StatCard
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary
import com.evvario.app.ui.theme.textTertiary

/**
 * A title's page: the cached entry at once, then the full release with its episodes, Shikimori's
 * info and reviews and similar titles. The play button opens the source choice sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    animeId: Int,
    initialAnime: Anime?,
    isFavorite: Boolean,
    progress: WatchProgress?,
    onBack: () -> Unit,
    onPlayEpisode: (Anime, Int) -> Unit,
    onToggleFavorite: (Anime) -> Unit,
    onOpenAnime: (Anime) -> Unit,
    onOpenKodik: (Anime) -> Unit,
) {
    // Seeded from initialAnime, so a cached entry draws at once and the fetch below replaces it.
    // Keying on animeId reseeds this when the id changes.
    var anime by remember(animeId) { mutableStateOf(initialAnime) }
    // info, reviews and similar start empty for each title and are filled by the effects below.
    // Nothing ever clears them back to empty.
    var info by remember(animeId) { mutableStateOf<ShikimoriApi.Info?>(null) }
    var reviews by remember(animeId) { mutableStateOf<List<ShikimoriApi.Review>>(emptyList()) }
    var similar by remember(animeId) { mutableStateOf<List<Anime>>(emptyList()) }
    // Held as objects, because the item classes take the holders themselves.
    val showSourceSheet = remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the spinner rather than a failure. The loading,
    // retryKey and error holders are not keyed on animeId.
    val loading = remember { mutableStateOf(true) }
    // Zero on the first load. Any higher value makes the next fetch bypass the cache.
    val retryKey = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }

    // Each retry bumps retryKey and forces a fresh request past the cache.
    LaunchedEffect(animeId, retryKey.intValue) {
        // Reset at the start of every run, so a retry hides the old error and brings the spinner
        // back.
        loading.value = true
        error.value = null
        // force is false while retryKey is 0 and true once it is 1 or more. On success the fetched
        // entry replaces whatever was shown.
        runCatching { CatalogRepository.detail(animeId, force = retryKey.intValue > 0) }
            .onSuccess { anime = it }
            .onFailure { error.value = it.message }
        loading.value = false
    }

    // Read once into a local so the null checks below can smart-cast. Every part of this
    // composition sees the same snapshot.
    val current = anime
    // Null until an entry with a Shikimori id is known. The effect below waits for it, and it runs
    // again only if the id changes.
    val shikimoriId = current?.shikimoriId
    // ShikimoriApi returns null or an empty list on failure, so nothing here throws.
    LaunchedEffect(shikimoriId) {
        if (shikimoriId == null) return@LaunchedEffect
        // The two requests run in turn, so reviews are not requested until info has returned.
        info = ShikimoriApi.info(shikimoriId)
        reviews = ShikimoriApi.reviews(shikimoriId)
    }
    // Keyed on the id, not the object. Replacing the cached entry with the fetched one of the same
    // id does not reload similar titles.
    LaunchedEffect(current?.id) {
        if (current == null) return@LaunchedEffect
        // Any failure leaves an empty list, which hides the section entirely.
        similar = runCatching { CatalogRepository.similar(current) }.getOrDefault(emptyList())
    }

    // An error counts only after loading ends, so a retry in flight shows the spinner instead of
    // the old message.
    val failed = error.value != null && !loading.value

    LazyColumn(
        Modifier.fillMaxSize().background(bg),
        contentPadding = PaddingValues(bottom = 32.dp)
    ) {
        // With no entry at all, the page offers only a way back and the load state. No sections
        // are built from partial data.
        if (current == null) {
            // Nothing cached yet: only the back button and the load state.
            item { BackButton(onBack, Modifier.statusBarsPadding().padding(8.dp)) }
            item {
                // Receives the same retryKey and error holders this screen watches, not copies of
                // their values.
                if (failed) with(DetailEmptyStateItem(retryKey, error)) { DetailEmptyStateContent() }
                else Box(Modifier.fillMaxWidth().padding(top = 120.dp), Alignment.Center) {
                    CircularProgressIndicator(color = accent, strokeWidth = 3.dp)
                }
            }
            // Leaves the list builder early, so none of the sections below are added.
            return@LazyColumn
        }
        item { DetailHeader(current, onBack) }
        item {
            Spacer(Modifier.height(18.dp))
            // The item object is called with this LazyItemScope. It gets the sheet flag and the
            // loading holder themselves, so it can open the sheet and see the load state.
            DetailScreenActionsItem(
                onToggleFavorite, current, showSourceSheet, current.hasStreams, progress, loading, isFavorite
            )(this)
        }
        // Shown only once info is non-null. It stays hidden while info is still loading and when
        // the Shikimori call returns no data.
        info?.let { shiki -> item { ShikimoriInfo(shiki) } }
        if (current.description.isNotBlank()) {
            item {
                SectionHeader("Описание", Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 8.dp))
                Text(
                    current.description,
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }
        }
        // After a failed fetch the error replaces the episode list, even when the cached entry
        // already had episodes.
        if (failed) {
            item { with(DetailEmptyStateItem(retryKey, error)) { DetailEmptyStateContent() } }
        } else if (current.episodes.isNotEmpty()) {
            item { SectionHeader("Серии", Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 8.dp)) }
            // watching marks the row whose number equals the saved progress episode. With no
            // progress, no row is marked.
            items(current.episodes) { ep ->
                EpisodeRow(ep, watching = progress?.episode == ep.number, onClick = { onPlayEpisode(current, ep.number) })
            }
        }
        if (reviews.isNotEmpty()) {
            item(content = reviewsHeader)
            items(reviews) { ReviewCard(it) }
        }
        if (similar.isNotEmpty()) {
            item {
                SectionHeader("Похожие", Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 10.dp))
                // A horizontal list inside one item of the vertical list. Compose allows this
                // because the two scroll directions differ.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(similar) { SimilarCard(it, onClick = { onOpenAnime(it) }) }
                }
            }
        }
    }

    // Drawn after the list, so it overlays the page. It needs a loaded entry because both choices
    // act on current.
    if (showSourceSheet.value && current != null) {
        val canPlay = current.hasStreams
        ModalBottomSheet(
            onDismissRequest = { showSourceSheet.value = false },
            containerColor = card
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 20.dp)) {
                Text("Где смотреть", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                // The subtitle takes the first case that holds. With streams it names the saved
                // episode, or 1 with no progress. Without streams it says episodes are still
                // loading while loading is true, and that there are none after loading ends.
                SourceRow(
                    icon = Icons.Rounded.PlayArrow,
                    title = "AniLiberty",
                    subtitle = when {
                        canPlay -> "Плеер приложения • серия ${progress?.episode ?: 1}"
                        loading.value -> "Серии ещё загружаются…"
                        else -> "Нет серий для плеера приложения"
                    },
                    enabled = canPlay,
                    onClick = {
                        showSourceSheet.value = false
                        onPlayEpisode(current, progress?.episode ?: 1)
                    }
                )
                Spacer(Modifier.height(10.dp))
                // Always enabled, so it remains a choice when the in-app player has no streams.
                // Each choice closes the sheet before calling out.
                SourceRow(
                    icon = Icons.Rounded.Tv,
                    title = "Kodik",
                    subtitle = "Озвучки и субтитры Kodik",
                    enabled = true,
                    onClick = {
                        showSourceSheet.value = false
                        onOpenKodik(current)
                    }
                )
            }
        }
    }
}

@Composable
private fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The translucent black circle keeps the white arrow readable over a light banner.
    IconButton(onClick = onBack, modifier = modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f))) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
    }
}

@Composable
private fun DetailHeader(anime: Anime, onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(300.dp)) {
        // The banner uses the poster url when no banner url is set, then the poster fallback url
        // if that load fails. bannerRes shows in the meantime.
        AnimeImage(anime.bannerUrl ?: anime.posterUrl, anime.posterFallbackUrl, anime.bannerRes, Modifier.fillMaxSize())
        // Fades the banner into the page background under the poster.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, bg))))
        BackButton(onBack, Modifier.statusBarsPadding().padding(8.dp))
        // Drawn after the gradient, so the poster is not faded. It sits at the header's
        // bottom-start corner.
        AnimeImage(
            anime.posterUrl, anime.posterFallbackUrl, anime.posterRes,
            Modifier.align(Alignment.BottomStart).padding(start = 20.dp)
                .size(width = 112.dp, height = 160.dp).clip(RoundedCornerShape(14.dp)),
            contentDescription = anime.title
        )
    }
    Column(Modifier.padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(14.dp))
        Text(anime.title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 27.sp)
        if (anime.originalTitle.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(anime.originalTitle, color = textTertiary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A year or rating of zero means the API gave none, so its pill is left out.
            if (anime.year > 0) InfoPill(anime.year.toString())
            // One decimal, for example 8.26 becomes "★ 8.3". format uses the default locale, so
            // the decimal separator can be a comma.
            if (anime.rating > 0) InfoPill("★ " + "%.1f".format(anime.rating), accent)
            if (anime.ageRating.isNotBlank()) InfoPill(anime.ageRating)
            if (anime.status.isNotBlank()) InfoPill(anime.status)
        }
        if (anime.genres.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(anime.genres.joinToString(" • "), color = textSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Joins only the non-blank parts with a space: a season and a positive year give "season
        // year". Year 0 leaves the season alone, and with both missing the line is hidden.
        InfoLine("Сезон", listOf(anime.season, anime.year.takeIf { it > 0 }?.toString().orEmpty()).filter { it.isNotBlank() }.joinToString(" "))
        InfoLine("День выхода", anime.publishDay)
        // The studio field holds the voicing team's nicknames.
        InfoLine("Озвучка", anime.studio)
        // Zero episodes becomes an empty string, which InfoLine does not draw.
        InfoLine("Эпизоды", if (anime.episodesCount > 0) anime.episodesCount.toString() else "")
    }
}

@Composable
private fun InfoPill(text: String, color: Color = textSecondary) {
    Box(Modifier.clip(RoundedCornerShape(50)).background(card).padding(horizontal = 10.dp, vertical = 5.dp)) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // Blank values draw nothing, so callers can pass empty fields without checking them first.
    if (value.isBlank()) return
    Row(Modifier.padding(vertical = 2.dp)) {
        Text("$label: ", color = textTertiary, fontSize = 12.sp)
        Text(value, color = textPrimary, fontSize = 12.sp)
    }
}

@Composable
private fun ShikimoriInfo(info: ShikimoriApi.Info) {
    Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A positive score shows two decimals, for example 7.5 becomes "7.50", and otherwise a
            // dash is shown. weight(1f) on each card splits the row into three equal parts.
            StatCard(if (info.score > 0) "%.2f".format(info.score) else "—", "Shikimori", Modifier.weight(1f))
            StatCard(info.votes.toString(), "Голосов", Modifier.weight(1f))
            StatCard(info.country.flag, info.country.label, Modifier.weight(1f))
        }
        if (info.studios.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            InfoLine("Студия", info.studios.joinToString(", "))
        }
    }
}

@Composable
private fun EpisodeRow(episode: Episode, watching: Boolean, onClick: () -> Unit) {
    // The outer padding comes before clip and clickable, so the gap between rows does not respond
    // to taps. The inner padding comes after clickable, so the space around the text does.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The number badge is filled with the accent for the episode being watched, and tinted at
        // 16% for every other episode.
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                .background(if (watching) accent else accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            Text(episode.number.toString(), color = if (watching) Color.White else accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text("Серия ${episode.number}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (episode.title.isNotBlank()) {
                Text(episode.title, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The duration is shown only when positive, in whole minutes.
        if (episode.durationMin > 0) Text("${episode.durationMin} мин", color = textTertiary, fontSize = 11.sp)
    }
}

@Composable
private fun ReviewCard(review: ShikimoriApi.Review) {
    // Known opinion values get a label and a colour. Any other value gives an empty label, and the
    // badge is then left out.
    val (opinion, color) = when (review.opinion) {
        "positive" -> "Положительный" to Color(0xFF4ADE80)
        "negative" -> "Отрицательный" to Color(0xFFF87171)
        "neutral" -> "Нейтральный" to textSecondary
        else -> "" to textSecondary
    }
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(card)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(review.author, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (review.date.isNotBlank()) Text(review.date, color = textTertiary, fontSize = 10.sp)
            }
            if (opinion.isNotEmpty()) {
                Box(Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text(opinion, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Long review bodies are cut at 8 lines with an ellipsis.
        Text(review.body, color = textSecondary, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SimilarCard(anime: Anime, onClick: () -> Unit) {
    // The fixed 112dp width keeps every card in the row the same size. clip comes before
    // clickable, so the ripple stays inside the rounded corners.
    Column(Modifier.width(112.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        AnimeImage(
            anime.posterUrl, anime.posterFallbackUrl, anime.posterRes,
            Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(14.dp))
        )
        Spacer(Modifier.height(6.dp))
        Text(anime.title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SourceRow(icon: ImageVector, title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) {
    // The page background colour sets the row apart from the sheet's card colour. A disabled row
    // is dimmed to 45% and ignores taps.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(accent.copy(alpha = 0.16f)), Alignment.Center) {
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textSecondary, fontSize = 11.sp)
        }
    }
}
