/*
 * Immutable record of one title's airing schedule and episode counters, with poster URLs, rating
 * and genres; hasNext derives from finished and nextEpisode.
 */
package com.evvario.app.data

data class ScheduleEntry(
    val animeId: Int,
    val title: String,
    val alias: String,
    val posterUrl: String?,
    val rating: Double,
    val year: Int,
    val genres: List<String>,
    val dayOfWeek: Int,
    // Human-readable day name.
    val dayLabel: String,
    val nextEpisode: Int,
    val lastEpisode: Int,
    val publishedAtMs: Long?,
    val episodesTotal: Int,
    val finished: Boolean,
    val posterFallbackUrl: String? = null,
) {
    /**
     * False once finished, or when nextEpisode is zero or negative.
     */
    val hasNext: Boolean get() = !finished && nextEpisode > 0
}
