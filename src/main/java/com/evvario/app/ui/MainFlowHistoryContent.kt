/*
 * Shows the history screen. Its items come from loadHistoryItems, rerun whenever the progress list
 * changes, and its subtitles are built from the same progress entries. Both go to HistoryScreen
 * with back and open-detail callbacks.
 */
package com.evvario.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.Anime
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.main.HistoryScreen

internal class MainFlowHistoryContent(
    private val progressState: State<List<WatchProgress>>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val itemsState = remember { mutableStateOf<List<Anime>>(emptyList()) }
        val progress = progressState.value
        // Keyed on the progress list, so a new list cancels the previous load and starts another.
        LaunchedEffect(progress) {
            loadHistoryItems(progressState, itemsState)
        }

        val items = itemsState.value
        // Maps each anime id to its episode and watched percentage, where toInt truncates: episode
        // 3 at fraction 0.456 gives "Серия 3 • 45%". If an id appears more than once, the last
        // entry wins.
        val subtitles = progressState.value.associate { progressItem ->
            progressItem.animeId to "Серия ${progressItem.episode} • ${(progressItem.fraction * 100).toInt()}%"
        }

        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        // Navigates to the detail route built from the item id, so id 7 gives detail/7.
        val onOpen = remember(navController) {
            { anime: Anime -> navController.navigate("detail/${anime.id}") }
        }

        HistoryScreen(
            items = items,
            subtitles = subtitles,
            onBack = onBack,
            onOpenAnime = onOpen,
        )
    }
}
