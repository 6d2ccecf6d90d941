/*
 * Serves catalog data from AniLibriaApi and keeps it in memory so later calls can skip the
 * network. Every fetch passes its results through remember, which fills the per-id map that
 * cached, detail and byIds read. The latest, recommended and top-rated lists are kept with the
 * time they were fetched and are reused for TTL_MS unless force is set. Genres, once loaded, have
 * no expiry.
 */
package com.evvario.app.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Catalog repository backed by the AniLibria API.
 * Keeps short-lived in-memory caches for releases and the latest, recommended, top-rated and genre lists.
 */
object CatalogRepository {
    /**
     * A later remember call replaces any entry that has the same id.
     */
    private val cache = ConcurrentHashMap<Int, Anime>()
    private var latestCache: List<Anime> = emptyList()
    private var latestAt = 0L
    private var recommendedCache: List<Anime> = emptyList()
    private var recommendedAt = 0L
    private var genresCache: List<AniLibriaApi.Genre> = emptyList()
    private var topRatedCache: List<Anime> = emptyList()
    private var topRatedAt = 0L
    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes.
     */
    private const val TTL_MS = 5 * 60 * 1000L

    fun cached(id: Int): Anime? = cache[id]

    fun remember(items: List<Anime>) {
        items.forEach { cache[it.id] = it }
    }

    suspend fun latest(force: Boolean = false): List<Anime> {
        val now = System.currentTimeMillis()
        // An empty list is never served from the cache, so an empty result makes every call fetch
        // again.
        if (!force && latestCache.isNotEmpty() && now - latestAt < TTL_MS) {
            return latestCache
        }
        val fresh = AniLibriaApi.latest(limit = 14)
        remember(fresh)
        latestCache = fresh
        latestAt = now
        return fresh
    }

    suspend fun recommended(limit: Int = 14, releaseId: Int? = null, force: Boolean = false): List<Anime> {
        val now = System.currentTimeMillis()
        // A call with a releaseId always goes to the network.
        if (releaseId == null && !force && recommendedCache.isNotEmpty() && now - recommendedAt < TTL_MS) {
            return recommendedCache
        }
        val fresh = AniLibriaApi.recommended(limit, releaseId)
        remember(fresh)
        // Only the unfiltered list is cached.
        if (releaseId == null) {
            recommendedCache = fresh
            recommendedAt = now
        }
        return fresh
    }

    suspend fun topRated(limit: Int = 12, force: Boolean = false): List<Anime> {
        val now = System.currentTimeMillis()
        // The cache serves a request only if it holds at least the clamped limit. With 12 cached
        // items, limit 8 returns take(8), but limit 20 fetches again.
        if (!force && topRatedCache.size >= limit.coerceIn(1, 50) && now - topRatedAt < TTL_MS) {
            return topRatedCache.take(limit)
        }
        // The page size is clamped to 1..50, so limit 80 requests 50 items.
        val page = AniLibriaApi.catalog(1, null, "RATING_DESC", null, limit.coerceIn(1, 50))
        remember(page.items)
        topRatedCache = page.items
        topRatedAt = now
        return page.items
    }

    suspend fun search(query: String): List<Anime> {
        val r = AniLibriaApi.search(query)
        remember(r)
        return r
    }

    suspend fun catalog(
        page: Int,
        genreId: Int?,
        sorting: String?,
        query: String?,
        limit: Int = 24,
    ): CatalogPage = AniLibriaApi.catalog(page, genreId, sorting ?: "FRESH_AT_DESC", query, limit).also { remember(it.items) }

    suspend fun detail(id: Int, force: Boolean = false): Anime {
        val cached = cache[id]
        // Entries stored from list calls may lack episodes, so a cached entry is returned only if
        // its episode list is non-empty.
        if (!force && cached != null && cached.episodes.isNotEmpty()) return cached
        val fresh = AniLibriaApi.release(id.toString())
        remember(listOf(fresh))
        return fresh
    }

    suspend fun byIds(ids: List<Int>): List<Anime> {
        if (ids.isEmpty()) return emptyList()
        // Only ids not yet in the cache are fetched. A failure is swallowed, so the result then
        // holds only entries that were already cached.
        val missing = ids.distinct().filter { cache[it] == null }
        if (missing.isNotEmpty()) {
            runCatching { AniLibriaApi.byIds(missing) }.onSuccess { remember(it) }
        }
        // The result keeps the first-occurrence order of ids, drops duplicates, and leaves out ids
        // that are still not cached.
        return ids.distinct().mapNotNull { cache[it] }
    }

    suspend fun genres(): List<AniLibriaApi.Genre> {
        if (genresCache.isNotEmpty()) return genresCache
        // On failure the cache stays empty and an empty list is returned, so the next call
        // retries.
        val fresh = runCatching { AniLibriaApi.genres() }
        fresh.onSuccess { genresCache = it }
        return fresh.getOrDefault(emptyList())
    }

    suspend fun similar(anime: Anime): List<Anime> {
        val recommended = runCatching {
            recommended(limit = 14, releaseId = anime.id)
        }.getOrDefault(emptyList())
            .filter { it.id != anime.id }

        if (recommended.isNotEmpty()) return recommended.take(10)

        // Fallback: latest releases ranked by number of shared genres.
        return latest()
            .filter { it.id != anime.id }
            .sortedByDescending { candidate ->
                candidate.genres.count { it in anime.genres }
            }
            .take(10)
    }
}
