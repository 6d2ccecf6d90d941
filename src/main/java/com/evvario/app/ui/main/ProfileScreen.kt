/*
 * Builds the profile page as one lazy list and draws the animated watch-time card used in its
 * stats. ProfileScreen turns the progress list into total milliseconds, minutes, hours and an
 * episode count. It passes these down with the favorites and shows a login row only for guest
 * sessions. Two local flags control the quality and about dialogs: settings callbacks set them,
 * and the dialogs clear them. WatchStatsCard animates a ring from empty to the share of a 100-hour
 * goal once, when it first appears.
 */
package com.evvario.app.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.data.Session
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.theme.Accent
import com.evvario.app.ui.theme.Card
import com.evvario.app.ui.theme.TextPrimary
import com.evvario.app.ui.theme.TextSecondary
import com.evvario.app.ui.theme.TextTertiary

/**
 * Stateless over its inputs apart from the two dialog flags: quality changes and navigation go out
 * through the callbacks.
 */
@Composable
fun ProfileScreen(
    session: Session,
    favorites: Set<Int>,
    progress: List<WatchProgress>,
    quality: VideoQuality,
    onQualityChange: (VideoQuality) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenFavorites: () -> Unit,
    onSignOut: () -> Unit,
    onLogin: () -> Unit
) {
    // Held with remember, so an open dialog lasts only while this composition lives and is not
    // restored after activity recreation.
    var showQualityDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }

    // Если длительность серии неизвестна, считаем её равной 24 минутам.
    val totalMs = progress.sumOf { item ->
        val episodeMs = if (item.durationMs > 0L) item.durationMs else 24L * 60_000L
        ((item.episode - 1).coerceAtLeast(0) * episodeMs) + item.positionMs.coerceAtLeast(0L)
    }
    // Each item counts the episodes before the current one at that item's own duration, plus the
    // position in the current episode. For example, episode 3 with unknown duration at 5 minutes
    // gives 2·24 + 5 = 53 minutes. Integer division floors the minutes.
    val totalMinutes = totalMs / 60_000L
    // Float division keeps fractional hours for the ring and label, e.g. 53 minutes gives about
    // 0.88.
    val totalHours = totalMs / 3_600_000f
    // Earlier episodes count as watched, and the current one counts only past 5% progress. Episode
    // 3 at fraction 0.5 gives 3, at 0.03 gives 2. Episode 1 or 0 below the threshold gives 0.
    val episodesWatched = progress.sumOf { item ->
        (item.episode - 1).coerceAtLeast(0) + if (item.fraction > 0.05f) 1 else 0
    }

    // The bottom padding leaves 110dp of scroll room under the last item.
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 110.dp)
    ) {
        item { ProfileHeader(session) }
        // ProfileStatsItem returns a function that is invoked here with the LazyItemScope
        // receiver.
        item { ProfileStatsItem(totalHours, totalMinutes, episodesWatched, progress, favorites)(this) }
        // Guests get a login prompt. Signed-in users do not see this row.
        if (session.isGuest) item { ProfileLoginItem(onLogin)(this) }
        item {
            // The dialog callbacks only flip local flags, so the dialogs are drawn below by this
            // function, not by the settings block.
            ProfileSettings(
                progress = progress,
                onOpenHistory = onOpenHistory,
                favorites = favorites,
                onOpenFavorites = onOpenFavorites,
                quality = quality,
                onOpenQualityDialog = { showQualityDialog = true },
                onOpenAboutDialog = { showAboutDialog = true }
            )
        }
        item { ProfileSignOut(session, onSignOut) }
        item { Spacer(Modifier.height(20.dp)) }
    }

    // Drawn outside the LazyColumn so it does not depend on scroll position.
    if (showQualityDialog) {
        AlertDialog(
            onDismissRequest = { showQualityDialog = false },
            confirmButton = {
                TextButton(onClick = { showQualityDialog = false }) {
                    // Closes without changing the quality. A change happens only by tapping a row.
                    Text("Готово", color = Accent, fontWeight = FontWeight.Bold)
                }
            },
            title = { Text("Качество видео", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    Text("Максимальное разрешение для HLS-потока. «Авто» подбирает качество по скорости сети.", fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    // Lists every VideoQuality constant in declaration order and highlights the
                    // one equal to the current quality.
                    VideoQuality.entries.forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (item == quality) Accent.copy(alpha = 0.12f) else Color.Transparent)
                                .clickable {
                                    // Reports the choice and closes at once. The highlight follows
                                    // only after the caller passes the new quality back in.
                                    onQualityChange(item)
                                    showQualityDialog = false
                                }
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                item.label,
                                modifier = Modifier.weight(1f),
                                color = if (item == quality) Accent else TextPrimary,
                                fontWeight = if (item == quality) FontWeight.SemiBold else FontWeight.Normal,
                                fontSize = 14.sp
                            )
                            // The check mark repeats the highlight for the selected row only.
                            if (item == quality) Text("✓", color = Accent, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                    }
                }
            },
            containerColor = Card,
            titleContentColor = TextPrimary,
            textContentColor = TextSecondary
        )
    }

    if (showAboutDialog) {
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            confirmButton = {
                TextButton(onClick = { showAboutDialog = false }) { Text("OK", color = Accent, fontWeight = FontWeight.Bold) }
            },
            title = { Text("О приложении", fontWeight = FontWeight.ExtraBold) },
            text = { Text("evvario — нативный Android-клиент. Данные каталога и расписания загружаются с официального GraphQL-API AniList и кэшируются локально.") },
            containerColor = Card,
            titleContentColor = TextPrimary,
            textContentColor = TextSecondary
        )
    }
}

/**
 * Shows watch time as a ring filling toward 100 hours, with minute, episode and title counts
 * beside it. The caller supplies all numbers already computed.
 */
@Composable
internal fun WatchStatsCard(
    totalHours: Float,
    totalMinutes: Long,
    episodesWatched: Int,
    titles: Int,
    modifier: Modifier = Modifier
) {
    // Starts false so the first frame animates from zero. LaunchedEffect(Unit) runs once after the
    // first composition and flips it. Without this step the animation would begin at the target
    // and never play.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { started = true }

    // Кольцо заполняется относительно цели в 100 часов просмотра.
    val goalHours = 100f
    // Fraction of the goal, capped to 0..1: 45 hours gives 0.45, and 150 hours gives a full ring.
    val target = (totalHours / goalHours).coerceIn(0f, 1f)
    // Animates over 1400 ms. Later changes to the target animate from the current value.
    val sweep by animateFloatAsState(
        targetValue = if (started) target else 0f,
        animationSpec = tween(1400, easing = FastOutSlowInEasing),
        label = "watchRing"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Accent.copy(alpha = 0.3f), Card)))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(126.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // The stroke is centred on the arc path, so the diameter is reduced by one
                    // stroke width. In a 126dp box with a 12dp stroke the diameter is 114dp, and
                    // the outer edge of the stroke just reaches the bounds.
                    val strokePx = 12.dp.toPx()
                    val diameter = size.minDimension - strokePx
                    // Кольцо центрируется в области рисования.
                    val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                    // Both arcs start at -90°, the top, and the progress arc sweeps clockwise by
                    // sweep·360°.
                    val arcSize = Size(diameter, diameter)
                    // Фон кольца — полупрозрачный белый трек.
                    drawArc(
                        color = Color.White.copy(alpha = 0.10f),
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = strokePx, cap = StrokeCap.Round)
                    )
                    // Прогресс — градиент акцентного цвета.
                    drawArc(
                        brush = Brush.sweepGradient(
                            listOf(Accent, Color(0xFFC084FC), Accent)
                        ),
                        startAngle = -90f,
                        sweepAngle = sweep * 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = strokePx, cap = StrokeCap.Round)
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // From 10 hours on, whole hours are shown; below that, one decimal, e.g. 12.6
                    // gives "13" and 3.25 gives "3.3". The formatting uses the default locale, so
                    // the decimal separator can be a comma.
                    Text(
                        if (totalHours >= 10) "%.0f".format(totalHours) else "%.1f".format(totalHours),
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 26.sp
                    )
                    Text("часов", color = TextTertiary, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.size(16.dp))
            // Weight gives the text column all width left after the ring and spacer.
            Column(Modifier.weight(1f)) {
                Text("Статистика просмотра", color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Spacer(Modifier.height(3.dp))
                Text(
                    "$totalMinutes минут • $episodesWatched серий",
                    color = TextSecondary,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(Accent))
                    Spacer(Modifier.size(6.dp))
                    // titles comes from the caller and is not derived here.
                    Text("$titles тайтлов в истории", color = TextTertiary, fontSize = 10.sp)
                }
                Spacer(Modifier.height(6.dp))
                // The label is fixed text and repeats the goalHours value used for the ring.
                Text("Цель: 100 часов", color = TextTertiary, fontSize = 10.sp)
            }
        }
    }
}
