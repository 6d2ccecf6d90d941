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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.R
import com.evvario.app.data.AniLibriaApi
import com.evvario.app.data.ScheduleEntry
import com.evvario.app.ui.components.AnimeImage
import com.evvario.app.ui.components.GenreChip
import com.evvario.app.ui.theme.AccentGradient
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary
import com.evvario.app.ui.theme.textTertiary

import kotlinx.coroutines.delay

/** Short day names, Monday first; index 0 is day 1. */
val dayShort = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** The day's name as it reads after "Выходят в …"; 1 = Monday … 7 = Sunday. */
fun dayFull(day: Int): String =
    listOf("понедельник", "вторник", "среду", "четверг", "пятницу", "субботу", "воскресенье")[day - 1]

private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

/**
 * The first moment after [now] that lies a whole number of weeks after the last published episode,
 * or null when the title has no next episode or no published time.
 */
internal fun nextReleaseAt(entry: ScheduleEntry, now: Long): Long? {
    if (!entry.hasNext) return null
    val last = entry.publishedAtMs ?: return null
    val weeks = maxOf(0L, now - last) / WEEK_MS + 1
    return last + weeks * WEEK_MS
}

@Composable
fun ScheduleScreen(onOpenAnime: (Int) -> Unit) {
    val selectedDay = remember { mutableIntStateOf(0) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val error = remember { mutableStateOf<String?>(null) }
    val retryKey = remember { mutableIntStateOf(0) }
    val entries = remember { mutableStateOf<List<ScheduleEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }

    // Ticks while the tab is shown; leaving the tab cancels the loop.
    LaunchedEffect(Unit) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }

    LaunchedEffect(retryKey.intValue) {
        loading.value = true
        error.value = null
        runCatching { AniLibriaApi.schedule() }
            .onSuccess { entries.value = it }
            .onFailure {
                error.value = it.message
                entries.value = emptyList()
            }
        loading.value = false
    }

    val pairs = entries.value.map { it to nextReleaseAt(it, now.longValue) }
    val nearest = pairs.filter { it.second != null }.minByOrNull { it.second!! }
    val day = selectedDay.intValue
    val shown = pairs.filter { day == 0 || it.first.dayOfWeek == day }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(top = 12.dp, bottom = 110.dp),
    ) {
        item {
            Text(
                text = "Расписание",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.4).sp,
            )
        }
        item { with(DayChipRow(selectedDay)) { Content() } }
        if (nearest != null) {
            item { with(NearestReleaseItem(nearest, onOpenAnime, now)) { Content() } }
        }
        item { with(ScheduleHeaderItem(selectedDay)) { Content() } }
        when {
            loading.value && entries.value.isEmpty() -> item {
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accent, strokeWidth = 3.dp)
                }
            }
            error.value != null || entries.value.isEmpty() -> item {
                with(EmptyScheduleItem(error, retryKey)) { Content() }
            }
            shown.isEmpty() -> item {
                Text("В этот день серий нет", Modifier.padding(horizontal = 20.dp), color = textSecondary, fontSize = 12.sp)
            }
            else -> items(shown) { pair -> ScheduleRow(pair.first, OpenAnimeAction(onOpenAnime, pair)) }
        }
    }
}

@Composable
private fun ScheduleRow(entry: ScheduleEntry, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 5.dp).clip(RoundedCornerShape(16.dp))
            .background(card).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AnimeImage(
            entry.posterUrl, entry.posterFallbackUrl, R.drawable.poster_0,
            Modifier.size(width = 60.dp, height = 84.dp).clip(RoundedCornerShape(10.dp)),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(entry.dayLabel, color = accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text("Вышла серия ${entry.lastEpisode}", color = textSecondary, fontSize = 12.sp)
            Text(
                if (entry.hasNext) "Следующая: серия ${entry.nextEpisode}" else "Сезон завершён",
                color = textTertiary,
                fontSize = 12.sp,
            )
        }
    }
}

/** Same look as GenreChip. */
@Composable
fun DayChip(text: String, selected: Boolean, onClick: () -> Unit) {
    GenreChip(name = text, selected = selected, onClick = onClick)
}

@Composable
fun NearestReleaseCard(entry: ScheduleEntry, releaseAt: Long, now: Long, onClick: () -> Unit, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brush.horizontalGradient(AccentGradient))
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AnimeImage(
            entry.posterUrl, entry.posterFallbackUrl, R.drawable.poster_0,
            Modifier.size(width = 56.dp, height = 78.dp).clip(RoundedCornerShape(10.dp)),
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("Ближайший релиз", color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text(entry.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("Серия ${entry.nextEpisode}", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
            Text(countdown(releaseAt - now), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** "через 2 д 3 ч", "через 3 ч 05 мин" or "через 12 мин 04 с". */
private fun countdown(ms: Long): String {
    val s = ms / 1000
    val d = s / 86400
    val h = s % 86400 / 3600
    val m = s % 3600 / 60
    return when {
        d > 0 -> "через $d д $h ч"
        h > 0 -> "через $h ч ${"%02d".format(m)} мин"
        else -> "через $m мин ${"%02d".format(s % 60)} с"
    }
}
