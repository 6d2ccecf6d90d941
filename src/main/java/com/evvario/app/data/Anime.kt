/*
 * Holds one title's catalog data. Poster and banner have local drawable defaults plus optional
 * remote URLs, and the title carries its episode list. The getters below recompute on every read.
 */
package com.evvario.app.data

import androidx.annotation.DrawableRes
import com.evvario.app.R

data class Anime(
    val id: Int,
    val title: String,
    val originalTitle: String,
    @DrawableRes val posterRes: Int = R.drawable.poster_0,
    @DrawableRes val bannerRes: Int = R.drawable.banner_0,
    val year: Int,
    val rating: Double,
    val ageRating: String,
    val genres: List<String>,
    val description: String,
    val studio: String,
    val status: String,
    val episodes: List<Episode> = emptyList(),
    val isNew: Boolean = false,
    val posterUrl: String? = null,
    val bannerUrl: String? = null,
    val alias: String = "",
    val voiceTeam: String = "",
    val episodesTotal: Int = 0,
    val shikimoriId: String? = null,
    val season: String = "",
    val publishDay: String = "",
    val durationMin: Int = 0,
    val posterFallbackUrl: String? = null,
) {
    /**
     * Uses whichever is larger, the episode list size or episodesTotal: 3 loaded episodes with
     * episodesTotal 12 gives 12.
     */
    val episodesCount: Int get() = episodes.size.coerceAtLeast(episodesTotal)
    val mainGenre: String get() = genres.firstOrNull() ?: ""
    /**
     * False for an empty list, and true once any episode has a non-blank streamUrl.
     */
    val hasStreams: Boolean get() = episodes.any { it.streamUrl.isNotBlank() }
}
