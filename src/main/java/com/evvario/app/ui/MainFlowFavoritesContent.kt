/*
 * Shows the favorites screen for one navigation destination. A remembered item list starts empty
 * and loadFavoriteItems fills it whenever the favorite id set changes. The list then goes to
 * FavoritesScreen along with back and open-detail callbacks.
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
import com.evvario.app.ui.main.FavoritesScreen

internal class MainFlowFavoritesContent(
    private val favoritesState: State<Set<Int>>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val itemsState = remember { mutableStateOf<List<Anime>>(emptyList()) }
        val favorites = favoritesState.value
        // Keyed on the id set read above, so a changed set cancels any running load and starts a
        // new one, while recomposition with the same set does not reload.
        LaunchedEffect(favorites) {
            loadFavoriteItems(favoritesState, itemsState)
        }

        val items = itemsState.value
        // Remembered per controller, so the callback keeps its identity across recompositions.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onOpen = remember(navController) {
            { anime: Anime -> navController.navigate("detail/${anime.id}") }
        }

        FavoritesScreen(
            items = items,
            onBack = onBack,
            onOpenAnime = onOpen,
        )
    }
}
