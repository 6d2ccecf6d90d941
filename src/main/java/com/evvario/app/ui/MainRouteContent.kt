/*
 * Renders the main route by passing the session, the current favorites, watch progress and video
 * quality, and a set of callbacks to MainScreen. Most callbacks navigate to a route: detail,
 * player, history or favorites. Toggling a favorite goes straight to the view model. Quality
 * changes, sign-out and login are passed as function objects built around the view model, which is
 * the shared state owner for all of them.
 */
package com.evvario.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.AppViewModel
import com.evvario.app.data.Session
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.main.MainScreen

/**
 * Takes the three states as State holders rather than plain values, so each composition reads the
 * latest value when invoke runs.
 */
internal class MainRouteContent(
    private val session: Session,
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
    private val favoritesState: State<Set<Int>>,
    private val progressState: State<List<WatchProgress>>,
    private val qualityState: State<VideoQuality>
) {
    /**
     * Calls MainScreen only with the current state values, and does not use contentScope or entry.
     * onOpenAnime and onOpenAnimeId both lead to the same "detail/{id}" route, one from an anime
     * object and one from a bare id, so both forms must stay in step with the route pattern.
     */
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // remember(viewModel) keeps each function object the same instance across recompositions,
        // so MainScreen gets stable callbacks until the view model changes.
        MainScreen(
            session = session,
            favorites = favoritesState.value,
            progress = progressState.value,
            quality = qualityState.value,
            onOpenAnime = { anime -> navController.navigate("detail/${anime.id}") },
            onPlayEpisode = { anime, episode -> navController.navigate("player/${anime.id}/$episode") },
            onToggleFavorite = { anime -> viewModel.toggleFavorite(anime.id) },
            onOpenHistory = { navController.navigate("history") },
            onOpenFavorites = { navController.navigate("favorites") },
            onQualityChange = remember(viewModel) { SetQualityFunction(viewModel) },
            onSignOut = remember(viewModel) { SignOutFunction(viewModel) },
            onLogin = remember(viewModel) { SignOutFunction(viewModel) },
            onOpenAnimeId = { animeId -> navController.navigate("detail/$animeId") }
        )
    }
}
