/*
 * Binds one anime to the open callback, so calling this no-argument function opens that anime.
 */
package com.evvario.app.ui.main

import com.evvario.app.data.Anime

internal class CatalogAnimeClick(
    private val onOpenAnime: (Anime) -> Unit,
    private val anime: Anime
) : () -> Unit {
    override fun invoke() {
        onOpenAnime(anime)
    }
}
