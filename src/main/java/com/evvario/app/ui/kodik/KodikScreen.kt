/*
 * Searches Kodik for translations of one title through KodikApi.search and shows them as a
 * tappable list. While the search runs it shows a spinner, and when the search fails or finds
 * nothing it shows an error card. KodikScreen owns all the state: items, loading and error are
 * recreated whenever title or shikimoriId changes. A LaunchedEffect refills that state on each of
 * those changes and whenever the refresh icon or the error card's button bumps retryKey. Each row
 * is drawn by KodikSourceRow and hands its item to onPlay, and ErrorCard supplies the failure
 * layout.
 */
package com.evvario.app.ui.kodik

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.KodikApi
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary
import com.evvario.app.ui.theme.textTertiary
import kotlin.coroutines.cancellation.CancellationException

/**
 * Lists the Kodik voice-over and subtitle translations found for a title.
 */
@Composable
fun KodikScreen(
    title: String,
    shikimoriId: String?,
    animeId: Int,
    onBack: () -> Unit,
    onOpenAniLiberty: () -> Unit,
    onPlay: (KodikApi.Item) -> Unit,
) {
    // The state is keyed on the search inputs, so switching to another title discards the old list
    // and shows the spinner again instead of briefly showing the previous title's results.
    var items by remember(title, shikimoriId) { mutableStateOf<List<KodikApi.Item>>(emptyList()) }
    var loading by remember(title, shikimoriId) { mutableStateOf(true) }
    var error by remember(title, shikimoriId) { mutableStateOf<String?>(null) }
    // This is not keyed, and its value matters only as an effect key; incrementing it is what
    // makes the search run again.
    var retryKey by remember { mutableIntStateOf(0) }

    // The effect restarts whenever the title, the Shikimori id or retryKey changes. Compose
    // cancels the previous run first, so a slow earlier search cannot overwrite a newer result.
    LaunchedEffect(title, shikimoriId, retryKey) {
        // The state is reset before searching so that a retry moves the screen from the error card
        // back to the spinner.
        loading = true
        error = null
        // Any exception from the search becomes the failure branch rather than escaping the
        // effect, except the cancellation by a newer run, which owns the screen now.
        val result = runCatching { KodikApi.search(title, shikimoriId) }
        result.onSuccess { found ->
            items = found
            // An empty result is handled as an error, so the user gets a message and a retry
            // button rather than a list holding only its header.
            if (found.isEmpty()) error = "Для этого тайтла не нашлось озвучек на Kodik."
        }.onFailure {
            // runCatching catches CancellationException as well, so it is rethrown here and the
            // cancelled run ends without writing the failure message or touching loading.
            if (it is CancellationException) throw it
            items = emptyList()
            error = "Не удалось получить список озвучек Kodik. Проверьте интернет."
        }
        // This is reached after success and after a handled failure, so the when below falls
        // through to the error card or the list.
        loading = false
    }

    // The system back gesture goes to the same callback as the arrow button.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(bg)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text("Kodik", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    title,
                    color = textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Bumping retryKey reruns the search even when the current result is a success.
            IconButton(onClick = { retryKey++ }) { Icon(Icons.Filled.Refresh, "Обновить", tint = textSecondary) }
            // The AniLiberty shortcut appears only for a positive animeId.
            if (animeId > 0) {
                Box(
                    Modifier.padding(end = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(accent.copy(alpha = 0.18f))
                        .clickable(onClick = onOpenAniLiberty)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Text("AniLiberty", color = accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        when {
            // Order matters here: loading takes priority over any error, and the list is shown
            // only when neither applies.
            loading -> Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = accent, strokeWidth = 3.dp)
                    Spacer(Modifier.height(14.dp))
                    Text("Ищем озвучки на Kodik…", color = textSecondary, fontSize = 12.sp)
                }
            }
            error != null -> Box(Modifier.fillMaxWidth().weight(1f).padding(20.dp), Alignment.Center) {
                ErrorCard(
                    title = "Kodik недоступен",
                    subtitle = error,
                    primary = "Повторить",
                    onPrimary = { retryKey++ },
                )
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    Text(
                        "Выберите озвучку",
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                    )
                }
                // Rows are keyed by link, and LazyColumn requires unique keys, so two items
                // sharing a link would throw.
                items(items, key = { it.link }) { kodik ->
                    KodikSourceRow(kodik, onClick = { onPlay(kodik) })
                }
            }
        }
    }
}

/**
 * Draws one translation as a card whose whole surface calls onClick. It shows a letter badge, the
 * label with a voice or subtitle chip, a title and year line, an optional quality and episode
 * line, and a chevron.
 */
@Composable
private fun KodikSourceRow(item: KodikApi.Item, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(card)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the first character of the label in upper case, so "anidub" gives
            // "A", and an empty label leaves the badge blank.
            Text(
                item.translationLabel.take(1).uppercase(),
                color = accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the label shrink and ellipsize only when it would push the
                // chip out, instead of always taking all the free width.
                Text(
                    item.translationLabel,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(6.dp))
                // Voice tracks get an accent-tinted chip, while subtitle tracks get a grey one
                // with tertiary text.
                Box(
                    Modifier.clip(RoundedCornerShape(50))
                        .background(if (item.isVoice) accent.copy(alpha = 0.16f) else Color(0xFF2A2A31))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = if (item.isVoice) "Озвучка" else "Субтитры",
                        color = if (item.isVoice) accent else textTertiary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                buildString {
                    append(item.title)
                    // A year of 0 or less is left out, so a year of 2019 gives "Title • 2019" and
                    // 0 gives just "Title".
                    if (item.year > 0) append(" • ").append(item.year)
                },
                color = textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Both the line and its spacer are skipped when there is neither a quality nor a
            // positive episode count. Otherwise the parts that are present are joined, so "720p"
            // and 12 give "720p • 12 сер.".
            if (item.quality.isNotBlank() || item.episodesCount > 0) {
                Spacer(Modifier.height(3.dp))
                Text(
                    buildList {
                        if (item.quality.isNotBlank()) add(item.quality)
                        if (item.episodesCount > 0) add("${item.episodesCount} сер.")
                    }.joinToString(" • "),
                    color = textTertiary,
                    fontSize = 10.sp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.size(32.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)), Alignment.Center) {
            Text("›", color = accent, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A centered failure card with a title, an optional subtitle and one pill button that calls
 * onPrimary.
 */
@Composable
private fun ErrorCard(
    title: String,
    subtitle: String?,
    primary: String,
    onPrimary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The first padding acts as an outer margin around the clipped card, and the second as inner
    // spacing between the card background and its content.
    Column(
        modifier
            .padding(20.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(card)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A null or blank subtitle drops both the text and its spacer, so the gap above the button
        // stays the same.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(16.dp))
        Box(
            Modifier.clip(RoundedCornerShape(50)).background(accent)
                .clickable(onClick = onPrimary).padding(horizontal = 22.dp, vertical = 10.dp),
        ) {
            Text(primary, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
