/*
 * Renders the player destination from a back-stack entry. It reads the anime id and episode from
 * the route arguments, starts from a cached catalog entry and fetches full details when that entry
 * is missing or has no episodes. A loading box shows while the fetch runs. A failed fetch with no
 * cached entry shows an error box that pops back. Otherwise the player screen gets the shared
 * quality and progress states, and its callbacks pass quality changes and playback progress to the
 * view model or navigate to the kodik route.
 */
package com.evvario.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.AppViewModel
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.player.PlayerScreen

internal class PlayerRouteContent(
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
    private val qualityState: State<VideoQuality>,
    private val progressState: State<List<WatchProgress>>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // A missing or non-numeric id ends rendering with nothing drawn, while a missing or
            // non-numeric episode falls back to 1.
            val id = entry.arguments?.getString("id")?.toIntOrNull()
            val ep = entry.arguments?.getString("ep")?.toIntOrNull() ?: 1
            if (id == null) return
            // Keyed on id, so both states reset when the route opens a different anime.
            var anime by remember(id) { mutableStateOf(CatalogRepository.cached(id)) }
            var loading by remember(id) { mutableStateOf(true) }
            // Load full details only when the cached entry has no episodes yet
            LaunchedEffect(id) {
                if (anime == null || anime!!.episodes.isEmpty()) {
                    // A thrown fetch is swallowed and leaves anime unchanged, but loading still
                    // turns false below, so a null anime then reaches the error box.
                    runCatching { CatalogRepository.detail(id) }.onSuccess { anime = it }
                }
                loading = false
            }
            val current = anime
            when {
                current == null && loading -> LoadingBox()
                current == null -> ErrorBox("Не удалось загрузить серии") { navController.popBackStack() }
                // A cached entry without episodes shows loading only until the fetch ends, and
                // afterwards the player is shown even if the list is still empty.
                current.episodes.isEmpty() && loading -> LoadingBox()
                else -> PlayerScreen(
                    anime = current,
                    episode = ep,
                    quality = qualityState.value,
                    progress = progressState.value.firstOrNull { it.animeId == id },
                    onBack = { navController.popBackStack() },
                    onQualityChange = viewModel::setQuality,
                    onKodikOnly = {
                        val search = Uri.encode(current.title)
                        navController.navigate("kodik/$search/${current.shikimoriId ?: 0}/${current.id}")
                    },
                    onProgress = { episodeNo, position, duration ->
                        viewModel.updateProgress(id, episodeNo, position, duration)
                    }
                )
            }
    }
}
