/*
 * Opens KodikWebScreen from the title and shikimori arguments of a back-stack entry, passing back
 * navigation through as a pop.
 */
package com.evvario.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.ui.kodik.KodikWebScreen

internal class WebRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val title = entry.arguments?.getString("title") ?: ""
        // No filtering happens here, so a "0" forwarded by the player route reaches the screen
        // unchanged.
        val sid = entry.arguments?.getString("shikimori") ?: ""
        // The route supplies no embed URL, so embedUrl is always an empty string here.
        KodikWebScreen(
            embedUrl = "",
            shikimoriId = sid,
            animeTitle = title.ifBlank { "Аниме" },
            onBack = { navController.popBackStack() },
        )
    }
}
