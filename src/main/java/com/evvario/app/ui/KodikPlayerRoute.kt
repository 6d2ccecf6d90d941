/*
 * Turns the arguments of a player back-stack entry into a KodikPlayerScreen and maps the screen's
 * callbacks onto navigation. Switching episodes opens the "player" route, fullscreen opens the
 * "kodikweb" route that WebRoute reads, and back pops the stack.
 */
package com.evvario.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.ui.kodik.KodikPlayerScreen

internal class KodikPlayerRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val link = entry.arguments?.getString("link") ?: ""
        val title = entry.arguments?.getString("title") ?: ""
        val translation = entry.arguments?.getString("translation") ?: ""
        val translationId = entry.arguments?.getString("translationId") ?: ""
        val sid = entry.arguments?.getString("shikimori") ?: ""
        // A missing or non-numeric id becomes 0, and with 0 the episode-change callback does
        // nothing.
        val anilibId = entry.arguments?.getString("animeId")?.toIntOrNull() ?: 0
        // A missing or unparsable count defaults to 1, and coerceAtLeast below also lifts "0" or
        // negative values to 1, so the screen always gets at least one episode.
        val episodesCount = entry.arguments?.getString("episodes")?.toIntOrNull() ?: 1
        // The title falls back to a fixed label when blank, and that same fallback is URL-encoded
        // into the fullscreen route.
        KodikPlayerScreen(
            fileUrl = link,
            animeTitle = title.ifBlank { "Аниме" },
            translationLabel = translation,
            translationId = translationId,
            shikimoriId = sid,
            episodesCount = episodesCount.coerceAtLeast(1),
            onEpisodeChange = { n -> if (anilibId > 0) navController.navigate("player/$anilibId/$n") },
            onFullscreenWeb = { navController.navigate("kodikweb/${Uri.encode(title.ifBlank { "Аниме" })}/${Uri.encode(sid)}") },
            onBack = { navController.popBackStack() },
        )
    }
}
