/*
 * Renders the detail route for one anime when called with a back stack entry, and shows nothing if
 * the entry has no numeric "id" argument. Whether the anime is a favorite and how far it has been
 * watched come from the current favorites and progress state values. The screen's callbacks either
 * navigate to the back, player, detail or kodik routes, or ask the view model to toggle a
 * favorite.
 */
package com.evvario.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.AppViewModel
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.detail.DetailScreen

internal class DetailRouteContent(
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
    private val favoritesState: State<Set<Int>>,
    private val progressState: State<List<WatchProgress>>
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Nothing is shown when the route carries no numeric id
        val animeId = entry.arguments?.getString("id")?.toIntOrNull() ?: return
        // Reading both state values here makes this call follow their changes. Progress is the
        // first entry with a matching animeId, or null if there is none. The kodik route passes
        // the title through Uri.encode so that a slash cannot split the path, and uses "0" when
        // shikimoriId is null.
        DetailScreen(
            animeId = animeId,
            initialAnime = CatalogRepository.cached(animeId),
            isFavorite = animeId in favoritesState.value,
            progress = progressState.value.find { it.animeId == animeId },
            onBack = { navController.popBackStack() },
            onPlayEpisode = { anime, episode -> navController.navigate("player/${anime.id}/$episode") },
            onToggleFavorite = { anime -> viewModel.toggleFavorite(anime.id) },
            onOpenAnime = { anime -> navController.navigate("detail/${anime.id}") },
            onOpenKodik = { anime ->
                navController.navigate("kodik/${Uri.encode(anime.title)}/${anime.shikimoriId ?: "0"}/${anime.id}")
            }
        )
    }
}
