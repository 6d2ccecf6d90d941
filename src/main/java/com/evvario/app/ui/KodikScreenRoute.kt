/*
 * Builds a KodikScreen from a back-stack entry's title, shikimori and animeId arguments. It turns
 * a chosen item into a "kodikplay" route whose segments carry the link, title, translation,
 * episode count, translation id, shikimori id and animeId.
 */
package com.evvario.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.ui.kodik.KodikScreen

internal class KodikScreenRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val title = entry.arguments?.getString("title") ?: ""
        // A blank or "0" argument becomes null, and that null is written back out as "0" when the
        // player route is built.
        val sid = entry.arguments?.getString("shikimori")?.takeIf { it.isNotBlank() && it != "0" }
        val anilibId = entry.arguments?.getString("animeId")?.toIntOrNull() ?: 0
        // Blank translation ids and a null shikimori id are sent as "0", so no path segment is
        // empty.
        KodikScreen(
            title = title.ifBlank { "Аниме" },
            shikimoriId = sid,
            animeId = anilibId,
            onBack = { navController.popBackStack() },
            onOpenAniLiberty = { if (anilibId > 0) navController.navigate("player/$anilibId/1") },
            onPlay = { item ->
                navController.navigate(
                    "kodikplay/${Uri.encode(item.link)}/${Uri.encode(item.title)}/${Uri.encode(item.translationLabel)}/${item.episodesCount}/${Uri.encode(item.translationId.ifBlank { "0" })}/${Uri.encode(sid ?: "0")}/${anilibId}"
                )
            },
        )
    }
}
