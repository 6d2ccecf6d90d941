/*
 * Fetches anime metadata and user reviews from the remote site with blocking HTTP GETs, run on
 * Dispatchers.IO. info parses the JSON API response into an Info that holds the studios, a score
 * histogram and a country guessed from the studio names and kind. countries calls info in
 * concurrent batches and remembers each id's country in a process-wide cache. reviews scrapes the
 * HTML reviews page with regular expressions, strips the tags and decodes a few entities. Failures
 * are logged and become null, an empty list or UNKNOWN.
 */
package com.evvario.app.data

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ShikimoriApi {

    /**
     * The system property shikimori.url overrides the host when it is set; every request URL is
     * built from this value.
     */
    private val BASE = System.getProperty("shikimori.url") ?: "https://shikimori.one"
    private const val UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"

    /**
     * One bar of the score histogram: a score value and how many users gave it.
     */
    data class ScoreBucket(val score: Int, val count: Int)

    data class Info(
        val score: Double,
        val kind: String,
        val studios: List<String>,
        val country: Country,
        val rates: List<ScoreBucket>
    ) {
        /**
         * Recomputed on every access as the sum of all bucket counts, so buckets (10, 5) and (9,
         * 3) give 8.
         */
        val votes: Int get() = rates.sumOf { it.count }
    }

    enum class Country(val flag: String, val label: String) {
        JAPAN("🇯🇵", "Япония"),
        CHINA("🇨🇳", "Китай"),
        KOREA("🇰🇷", "Корея"),
        UNKNOWN("🌏", "Аниме");
    }

    data class Review(
        val author: String,
        val score: Int,
        val date: String,
        val opinion: String,
        val body: String
    )

    /**
     * Shared by concurrent coroutines, so it is a concurrent map; entries never expire, and failed
     * lookups are stored as UNKNOWN, so a failed id is not retried while the process lives.
     */
    private val countryCache = ConcurrentHashMap<String, Country>()
    private const val TAG = "ShikimoriApi"

    /**
     * Blank ids and "0" are dropped and duplicates are merged before any request, so ["5", "5",
     * "0"] makes one lookup and returns a map whose only key is "5". The chunks run one after
     * another, because coroutineScope waits for all six lookups before the next chunk starts.
     */
    suspend fun countries(ids: List<String>): Map<String, Country> = withContext(Dispatchers.IO) {
        val out = HashMap<String, Country>()
        val unique = ids.filter { it.isNotBlank() && it != "0" }.distinct()
        // Requests run concurrently in batches of six ids.
        for (chunk in unique.chunked(6)) {
            coroutineScope {
                chunk.map { id ->
                    async {
                        // Two separate calls to countries can both miss the cache for one id and
                        // both fetch it; the later write wins.
                        val c = countryCache[id]
                            ?: (runCatching { info(id)?.country }.getOrNull() ?: Country.UNKNOWN)
                                .also { countryCache[id] = it }
                        id to c
                    }
                }.awaitAll()
            }.forEach { (id, c) -> out[id] = c }
        }
        out
    }

    suspend fun info(shikimoriId: String): Info? = withContext(Dispatchers.IO) {
        val id = shikimoriId.trim()
        // A blank id or "0" means there is no record, so no request is made.
        if (id.isBlank() || id == "0") return@withContext null
        runCatching {
            val root = JSONObject(get("$BASE/api/animes/$id"))
            val studios = root.optJSONArray("studios")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name") }
                    .filter { it.isNotBlank() }
            }.orEmpty()
            // Entries whose name is not an integer are skipped, a missing value counts as 0, and
            // the result is sorted with the highest score first.
            val rates = root.optJSONArray("rates_scores_stats")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val score = o.optString("name").toIntOrNull() ?: return@mapNotNull null
                    ScoreBucket(score, o.optInt("value", 0))
                }
            }.orEmpty().sortedByDescending { it.score }
            // A missing or non-numeric score becomes 0.0.
            Info(
                score = root.optString("score").toDoubleOrNull() ?: 0.0,
                kind = root.optString("kind"),
                studios = studios,
                country = detectCountry(studios, root.optString("kind")),
                rates = rates
            )
        }.onFailure { Log.w(TAG, "info $id failed", it) }.getOrNull()
    }

    suspend fun reviews(shikimoriId: String, limit: Int = 4): List<Review> = withContext(Dispatchers.IO) {
        val id = shikimoriId.trim()
        if (id.isBlank() || id == "0") return@withContext emptyList()
        // The whole page is parsed before limit is applied.
        runCatching { parseReviews(get("$BASE/animes/$id/reviews")).take(limit) }
            .onFailure { Log.w(TAG, "reviews $id failed", it) }
            .getOrDefault(emptyList())
    }

    private fun parseReviews(html: String): List<Review> {
        val result = mutableListOf<Review>()
        val articleRe = Regex("<article\\b[^>]*>([\\s\\S]*?)</article>", RegexOption.IGNORE_CASE)
        for (art in articleRe.findAll(html)) {
            val chunk = art.groupValues[1]
            // The author comes from the text of the class="name" link, or else from the alt of the
            // image inside author-link; if neither matches, the article is skipped.
            val author = Regex("class=\"name\"[^>]*>([^<]+)</a>", RegexOption.IGNORE_CASE)
                .find(chunk)?.groupValues?.get(1)?.trim()
                ?: Regex("class=\"author-link\"[^>]*>\\s*<img[^>]*alt=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(chunk)?.groupValues?.get(1)?.trim()
                ?: continue
            // A missing star class gives score 0, and opinion is empty unless one of the three
            // classes is found.
            val score = Regex("class=\"stars score score-(\\d+)\"", RegexOption.IGNORE_CASE)
                .find(chunk)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val opinion = Regex("class=\"opinion (positive|neutral|negative)\"", RegexOption.IGNORE_CASE)
                .find(chunk)?.groupValues?.get(1)?.lowercase().orEmpty()
            val rawDate = Regex("<time\\b[^>]*datetime=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                .find(chunk)?.groupValues?.get(1).orEmpty()
            val date = formatDate(rawDate)
            val bodyStart = Regex("<div class=\"body\" itemprop=\"text\">", RegexOption.IGNORE_CASE)
                .find(chunk)?.range?.last?.plus(1) ?: continue
            // The body runs to the first closing div after the opening marker, or to the end of
            // the article if there is none.
            val end = chunk.indexOf("</div>", bodyStart).let { if (it < 0) chunk.length else it }
            val body = cleanHtml(chunk.substring(bodyStart, end))
            if (body.isNotBlank()) result.add(Review(decodeEntities(author), score, date, opinion, body))
        }
        return result
    }

    /**
     * Only the first 19 characters are read, as a UTC time, so any zone suffix is ignored. The
     * date is shown in the device time zone with Russian month names, and unparseable input gives
     * "".
     */
    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return ""
        return runCatching {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val d = parser.parse(raw.take(19)) ?: return ""
            SimpleDateFormat("d MMM yyyy", Locale("ru")).apply {
                timeZone = TimeZone.getDefault()
            }.format(d)
        }.getOrDefault("")
    }

    /**
     * China markers are checked before Korea markers by substring match on the lowercased, joined
     * studio names. Any other non-empty studio list gives JAPAN. With no studios, kind "ona" gives
     * CHINA. For example, ["Studio Mir"] becomes "studio mir", which gives KOREA.
     */
    private fun detectCountry(studios: List<String>, kind: String): Country {
        val text = studios.joinToString(" ").lowercase()
        return when {
            chinaMarkers.any(text::contains) -> Country.CHINA
            koreaMarkers.any(text::contains) -> Country.KOREA
            studios.isNotEmpty() -> Country.JAPAN
            kind.equals("ona", ignoreCase = true) -> Country.CHINA
            else -> Country.JAPAN
        }
    }

    private val chinaMarkers = listOf(
        "b.cmay", "cmay", "lan studio", "haoliners", "sparkly key", "ruo hong", "big firebird", "sunflowers",
        "yuewen", "bilibili", "tencent", "iqiyi", "youku", "byment", "colored pencil", "motion magic",
        "studio lan", "gamma animation", "haoliners animation", "nice boat animation", "wawayu animation",
        "sunrise (china)", "emont", "lingyun"
    )
    private val koreaMarkers = listOf(
        "studio mir", "red dog culture", "drmo", "iconix", "sunwoo", "roi visual", "jm animation", "akom"
    )

    /**
     * A br tag becomes a newline, and any other tag becomes a space. Entities are decoded after
     * that, runs of spaces and tabs shrink to one, and three or more newlines become two.
     */
    private fun cleanHtml(input: String): String =
        input.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), " ")
            .let(::decodeEntities)
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" instead of "<".
     */
    private fun decodeEntities(input: String): String =
        input.replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

    /**
     * Waits up to 10 s to connect and 18 s per read. A non-2xx code or a blank body throws
     * IOException, and the connection is disconnected in finally in every case.
     */
    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 18000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.8")
        }
        try {
            val code = conn.responseCode
            // If errorStream is null, the body is empty and only the HTTP code is reported.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IOException("Shikimori: HTTP $code")
            if (body.isBlank()) throw IOException("Shikimori: пустой ответ")
            return body
        } finally {
            conn.disconnect()
        }
    }
}
