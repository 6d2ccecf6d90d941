/*
 * Checks the data layer against the HTTP server started by Stub: catalogue paging, filters and id
 * lookup, episode quality links and their fallbacks, the schedule's next-episode values, Shikimori
 * countries, scores and reviews, Kodik search results and failures, and the AniLibria retry.
 * Extending AppTest brings its rule that starts the server, resets it and empties the repository
 * caches before each test, so every test begins with no cached data. Each test blocks on
 * runBlocking and compares several fields as one list, so a failure shows all of them together.
 */
package com.evvario.app

import com.evvario.app.data.AniLibriaApi
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.KodikApi
import com.evvario.app.data.ShikimoriApi
import com.evvario.app.data.ShikimoriApi.Country.*
import com.evvario.app.data.VideoQuality.*
import com.evvario.app.data.WatchProgress
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

/** Data-layer rules through the API objects against the stub. */
class ApiTest : AppTest() {
    /**
     * Reduces results to ids, so order and membership compare as plain lists.
     */
    private fun ids(l: List<com.evvario.app.data.Anime>) = l.map { it.id }

    @Test
    fun cataloguePagesFiltersAndByIds() = runBlocking {
        // 30 releases at 24 per page give 2 pages, with the first one full.
        val p1 = CatalogRepository.catalog(1, null, null, null)
        assertEquals(listOf(24, 1, 2, 30), listOf(p1.items.size, p1.page, p1.totalPages, p1.total))
        // byIds: only uncached ids are fetched; order of first occurrence, repeats dropped.
        assertEquals(listOf(2, 26, 7), ids(CatalogRepository.byIds(listOf(2, 26, 7, 2))))
        // Ids 2 and 7 were cached with page 1, so the only request left is for 26, with the ids[]
        // brackets percent-encoded.
        assertEquals("/anilibria/api/v1/anime/releases/list?ids%5B%5D=26", Stub.requests().last())
        val p2 = CatalogRepository.catalog(2, null, null, null)
        // The second page holds the remaining six, 25 through 30, and shares no id with page 1.
        assertEquals((25..30).toList(), ids(p2.items))
        assertEquals(2, p2.page)
        assertTrue(ids(p1.items).intersect(ids(p2.items).toSet()).isEmpty())
        // A second argument of 2 narrows page 1 to these six ids.
        assertEquals(listOf(4, 9, 16, 23, 25, 30), ids(CatalogRepository.catalog(1, 2, null, null).items))
        // With RATING_DESC ordering, only the first five ids are checked.
        assertEquals(listOf(30, 6, 26, 1, 23), ids(CatalogRepository.catalog(1, null, "RATING_DESC", null).items).take(5))
        // All filters plus the search text together leave one release, so the total and the page
        // count are both 1.
        val g = CatalogRepository.catalog(1, 1, "YEAR_DESC", "город")
        assertEquals(listOf(listOf(3), 1, 1), listOf(ids(g.items), g.total, g.totalPages))
    }

    @Test
    fun releaseEpisodesAndQualityLinks() = runBlocking {
        val a = CatalogRepository.detail(1)
        assertEquals(listOf(1, 2, 3), a.episodes.map { it.number })
        assertEquals(listOf(12, 23), listOf(a.episodesCount, a.episodes[0].durationMin))
        assertEquals("blade-of-dawn", a.alias)
        val h = "${Stub.base}/anilibria/hls"
        val e = a.episodes[1]
        // Each quality maps to its own HLS file; AUTO takes the 1080 file when it exists.
        assertEquals(listOf("$h/1/2/1080.m3u8", "$h/1/2/720.m3u8", "$h/1/2/480.m3u8", "$h/1/2/1080.m3u8"),
            listOf(e.urlFor(FHD), e.urlFor(HD), e.urlFor(SD), e.urlFor(AUTO)))
        val two = CatalogRepository.detail(4).episodes[0] // 1080 + 480
        // With 720 missing, HD falls back to 1080, and hasQuality is true only for files that
        // exist.
        assertEquals(listOf("$h/4/1/1080.m3u8", "$h/4/1/480.m3u8"), listOf(two.urlFor(HD), two.urlFor(SD)))
        assertEquals(listOf(true, false, true), listOf(FHD, HD, SD).map(two::hasQuality))
        val sd = CatalogRepository.detail(3).episodes[4] // 480 only
        // With only 480 present, both FHD and AUTO fall back to it.
        assertEquals(listOf("$h/3/5/480.m3u8", "$h/3/5/480.m3u8"), listOf(sd.urlFor(FHD), sd.urlFor(AUTO)))
        assertFalse(sd.hasQuality(FHD) || sd.hasQuality(HD))
        // Without a 1080 file, FHD falls back to 720.
        assertEquals("$h/2/3/720.m3u8", CatalogRepository.detail(2).episodes[2].urlFor(FHD))
        // AUTO is there whenever urlFor(AUTO) has a link, an HLS one too.
        assertTrue(sd.hasQuality(AUTO))
        assertTrue(e.copy(streamUrl = "").hasQuality(AUTO))
        // A release with an episode count of 2 but an empty episode list has no streams.
        val silent = CatalogRepository.detail(7)
        assertEquals(listOf(0, 2), listOf(silent.episodes.size, silent.episodesCount))
        assertFalse(silent.hasStreams)
        assertTrue(a.hasStreams)
        // Both null and an unknown label map to AUTO.
        assertEquals(listOf(HD, AUTO, AUTO), listOf("720p", null, "4K").map(com.evvario.app.data.VideoQuality::fromLabel))
        // fraction is position over duration: 30/60 gives 0.5, 90/60 is capped at 1, and a zero
        // duration gives 0.
        assertEquals(listOf(0.5f, 1f, 0f), listOf(30L to 60L, 90L to 60L, 5L to 0L).map { WatchProgress(1, 1, it.first, it.second, 0).fraction })
    }

    @Test
    fun scheduleNextEpisodeRule() = runBlocking {
        // associateBy keeps the first-seen order of the schedule entries, which the key list
        // checks.
        val s = AniLibriaApi.schedule().associateBy { it.animeId }
        assertEquals(listOf(1, 6, 2, 3, 4, 5), s.keys.toList())
        // Release 1's last episode is 3 and its next is 4, one past it.
        assertEquals(listOf(4, 5, 6, 7, 3), listOf(1, 2, 3, 4, 5).map { s.getValue(it).nextEpisode })
        assertTrue(s.getValue(4).hasNext)
        // A finished release has no next episode, and nextEpisode reads 0.
        assertEquals(listOf(true, false, 0), s.getValue(6).run { listOf(finished, hasNext, nextEpisode) })
        assertEquals(listOf(3, 1, 5), s.getValue(1).run { listOf(lastEpisode, dayOfWeek, s.getValue(3).dayOfWeek) })
        // publishedAtMs must lie within a minute of 30 hours before now.
        assertTrue(abs(System.currentTimeMillis() - 30 * 3_600_000L - s.getValue(1).publishedAtMs!!) < 60_000)
    }

    @Test
    fun shikimoriCountriesAndReviews() = runBlocking {
        // The repeated id collapses to one key and "9" maps to UNKNOWN, while "0" and the blank id
        // get no entry.
        assertEquals(mapOf("5001" to JAPAN, "5002" to CHINA, "5003" to KOREA, "5005" to JAPAN, "5007" to CHINA, "9" to UNKNOWN),
            ShikimoriApi.countries(listOf("5001", "5002", "5003", "5005", "5007", "9", "0", "", "5001")))
        val i = ShikimoriApi.info("5001")!!
        assertEquals(listOf(932, 10, 8.45), listOf(i.votes, i.rates[0].score, i.score))
        val r = ShikimoriApi.reviews("5001")
        // Reviews come back in this order, each with its author's score and opinion; bodies keep
        // quotes and line breaks.
        assertEquals(listOf("Сакура_фан", "kirito99", "Mira"), r.map { it.author })
        assertEquals(listOf(10, 6, 3), r.map { it.score })
        assertEquals(listOf("positive", "neutral", "negative"), r.map { it.opinion })
        assertEquals("Начало сильное, середина \"проседает\".", r[1].body)
        assertEquals("Лучший тайтл сезона!\nРисовка и музыка на высоте.", r[0].body)
        // The second argument caps the count at 2.
        assertEquals(2, ShikimoriApi.reviews("5001", 2).size)
    }

    @Test
    fun kodikDropsRepeatsAndThrowsOnFailure() = runBlocking {
        val k = KodikApi.search("Клинок рассвета", "5001")
        // Three translations come back; the third is not a voice-over, so isVoice is false.
        assertEquals(listOf("AniLibria.TV", "AniDUB", "Crunchyroll"), k.map { it.translationLabel })
        assertEquals(listOf(true, true, false), k.map { it.isVoice })
        assertEquals(listOf(3, 2, 3), k.map { it.episodesCount })
        assertEquals(listOf("610", "WEB-DLRip 720p", 2025), k[0].run { listOf(translationId, quality, year) })
        assertEquals(listOf("SHIZA Project", "Субтитры AnimeSub"), KodikApi.search("Кофейня у моря", null).map { it.translationLabel })
        // From here on, every /kodik path answers HTTP 500, and search must throw IOException.
        Stub.fail("/kodik")
        assertThrows(IOException::class.java) { runBlocking { KodikApi.search("Клинок рассвета", "5001") } }
        // Makes the runBlocking result, and so the test method, return Unit, as JUnit needs a void
        // test method.
        Unit
    }

    @Test
    fun aniLibriaRetriesOnceThenThrows() = runBlocking {
        // With the AniLibria API failing, latest() throws only after two requests: the first try
        // and one retry.
        Stub.fail("/anilibria/api")
        assertThrows(IOException::class.java) { runBlocking { AniLibriaApi.latest() } }
        assertEquals(2, Stub.requests().count { "/releases/latest" in it })
    }
}
