/*
 * Builds the app's root screen with five tabs, switched from a bottom bar. MainScreen keeps the
 * selected tab as an integer and gives AniBottomBar that index plus a lambda that sets it. When
 * the index changes, the content area crossfades to the matching screen, and Home can also set the
 * index itself to jump to Catalog or Search. All data and callbacks come from the caller and are
 * passed on to the tab screens as they are. Tab order in the shared tabs list must match the index
 * branches in MainScreen.
 */
package com.evvario.app.ui.main

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.data.Anime
import com.evvario.app.data.Session
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.components.AppIcons
import com.evvario.app.ui.components.Snowfall
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.divider
import com.evvario.app.ui.theme.textTertiary

/**
 * The bar reports each tab by its position in this list, and MainScreen maps that same position to
 * a screen: 0 Home, 1 Catalog, 2 Search, 3 Schedule, and 4 reaches Profile through else.
 */
private val tabs = listOf(
    TabItem("Главная", Icons.Rounded.Home),
    TabItem("Каталог", AppIcons.grid),
    TabItem("Поиск", Icons.Rounded.Search),
    TabItem("Расписание", AppIcons.calendar),
    TabItem("Профиль", Icons.Rounded.Person),
)

// Корневой экран: нижняя навигация и содержимое выбранной вкладки.
@Composable
fun MainScreen(
    session: Session,
    favorites: Set<Int>,
    progress: List<WatchProgress>,
    quality: VideoQuality,
    onOpenAnime: (Anime) -> Unit,
    onPlayEpisode: (Anime, Int) -> Unit,
    onToggleFavorite: (Anime) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenFavorites: () -> Unit,
    onQualityChange: (VideoQuality) -> Unit,
    onSignOut: () -> Unit,
    onLogin: () -> Unit,
    onOpenAnimeId: (Int) -> Unit,
) {
    // rememberSaveable keeps the selected tab through configuration changes and saved-state
    // restoration; it starts at 0, so Home opens first.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Системные insets контенту не передаём: нижний отступ берётся только из высоты нижней панели.
    val screenInsets = WindowInsets(0)
    // Scaffold measures bottomBar and reports its height in pad; with zero content insets, the
    // bottom value is just the bar height, including the navigation-bar padding the bar adds
    // itself.
    Scaffold(
        bottomBar = { AniBottomBar(tab) { tab = it } },
        containerColor = bg,
        contentWindowInsets = screenInsets,
    ) { pad ->
        // Вкладкам даём только нижний отступ.
        Box(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding())) {
            // Плавная смена вкладок (220 мс).
            Crossfade(
                targetState = tab,
                animationSpec = tween(220),
                label = "tabCrossfade",
            ) { current ->
                when (current) {
                    // Home's search and catalog shortcuts set tab directly; the bar reads the same
                    // state, so its highlight moves with them.
                    0 -> HomeScreen(
                        session, favorites, progress,
                        onOpenAnime = onOpenAnime,
                        onPlayEpisode = onPlayEpisode,
                        onToggleFavorite = onToggleFavorite,
                        onOpenHistory = onOpenHistory,
                        onSearch = { tab = 2 },
                        onCatalog = { tab = 1 },
                    )
                    // Catalog and Search receive the Anime-based opener, while Schedule below gets
                    // only the id-based one.
                    1 -> CatalogScreen(onOpenAnime = onOpenAnime)
                    2 -> SearchScreen(onOpenAnime = onOpenAnime)
                    3 -> ScheduleScreen(onOpenAnime = onOpenAnimeId)
                    else -> ProfileScreen(session, favorites, progress, quality, onQualityChange,
                        onOpenHistory, onOpenFavorites, onSignOut, onLogin)
                }
            }
            // Снежинки поверх активной вкладки.
            Snowfall(
                Modifier.fillMaxSize(),
                intensity = 0.7f,
            )
        }
    }
}

// Нижняя навигация: тёмная панель, акцент на иконке и подписи выбранной вкладки.
@Composable
private fun AniBottomBar(selected: Int, onSelect: (Int) -> Unit) {
    // The Surface spans the full width, so its dark fill also sits behind the system navigation
    // bar.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF0E0E10),
    ) {
        Column {
            // A 1 dp line in the divider colour separates the bar from the content above.
            Box(
                Modifier.fillMaxWidth().height(1.dp).background(divider),
            )
            // navigationBarsPadding sits inside the Surface, so tab items stay above the system
            // navigation bar while the fill extends beneath it; that combined height is the bottom
            // padding the content receives.
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // active is true for exactly one item when selected is 0–4. Each item takes weight
                // 1f, so five tabs share the width equally and Arrangement.Start has no visible
                // effect.
                tabs.forEachIndexed { index, item ->
                    val active = index == selected
                    // Clipping before clickable rounds the ripple to 16 dp corners, and padding
                    // after clickable keeps the vertical padding inside the touch area.
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable { onSelect(index) }
                            .padding(vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Подложка под иконку активной вкладки.
                        Box(
                            Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .background(if (active) accent.copy(alpha = 0.15f) else Color.Transparent),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label doubles as the icon's content description for
                            // accessibility services.
                            Icon(item.icon, item.label, modifier = Modifier.size(20.dp),
                                tint = if (active) accent else textTertiary)
                        }
                        // A 3 dp gap separates the 34 dp icon backing from the label below it.
                        Spacer(Modifier.size(3.dp))
                        // The active tab's label switches to the accent colour and semibold
                        // weight, matching its icon tint.
                        Text(
                            item.label,
                            color = if (active) accent else textTertiary,
                            fontSize = 10.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}
