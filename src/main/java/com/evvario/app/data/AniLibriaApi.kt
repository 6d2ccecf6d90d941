/*
 * Fetches anime data from the AniLibria v1 REST API and maps the JSON into the app's Anime,
 * Episode, CatalogPage and ScheduleEntry models. Each public call builds a URL under API and
 * downloads the body through fetch on the IO dispatcher, which makes up to two attempts. It then
 * hands the text to a parser. List parsers drop malformed items instead of failing the whole list.
 * All parsers read strings through str, so missing, blank or literal "null" values count as
 * absent. Posters prefer a Shikimori image built from the Shikimori id and fall back to the API's
 * own paths, made absolute against BASE.
 */
package com.evvario.app.data

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент публичного API AniLibria v1 (anilibria.top/api/v1).
 *
 * Сеть: HttpURLConnection + один повтор при ошибке (без зависимостей).
 */
object AniLibriaApi {
    private const val TAG = "AniLibriaApi"
    /**
     * The host can be overridden by the anilibria.url system property. It is read once, when the
     * object is first initialized, and absolute() also prefixes relative paths with it.
     */
    private val BASE = System.getProperty("anilibria.url") ?: "https://anilibria.top"
    private val API = "$BASE/api/v1"

    /**
     * parseResponse accepts the body either as a bare array or as an object with a data array.
     */
    suspend fun latest(page: Int = 1, limit: Int = 12): List<Anime> =
        parseResponse(fetch("$API/anime/releases/latest?page=$page&limit=$limit"))

    /**
     * A non-null releaseId is appended as release_id. With null, the query carries only limit.
     */
    suspend fun recommended(limit: Int = 12, releaseId: Int? = null): List<Anime> {
        val extra = releaseId?.let { "&release_id=$it" } ?: ""
        return parseResponse(fetch("$API/anime/releases/recommended?limit=$limit$extra"))
    }

    suspend fun search(query: String, limit: Int = 30): List<Anime> {
        // A blank query returns an empty list without any network call. Otherwise the query is
        // URL-encoded before it is sent.
        if (query.isBlank()) return emptyList()
        return parseResponse(fetch("$API/app/search/releases?query=${encode(query)}&limit=$limit"))
    }

    /**
     * Каталог тайтлов постранично: поддерживает фильтр по жанру (genreId), сортировку
     * и поиск по запросу. Возвращает тайтлы страницы и данные пагинации
     * (page/totalPages/total), чтобы грузить следующую страницу по мере прокрутки.
     */
    suspend fun catalog(
        page: Int,
        genreId: Int? = null,
        sorting: String = "FRESH_AT_DESC",
        query: String? = null,
        limit: Int = 24,
    ): CatalogPage {
        // Filter keys are already percent-encoded brackets, so the request carries f[sorting]=...,
        // f[genres][0]=id and f[search]=... .
        val sb = StringBuilder("$API/anime/catalog/releases?page=$page&limit=$limit")
        sb.append("&f%5Bsorting%5D=").append(encode(sorting))
        if (genreId != null) sb.append("&f%5Bgenres%5D%5B0%5D=").append(genreId)
        if (!query.isNullOrBlank()) sb.append("&f%5Bsearch%5D=").append(encode(query))
        // The catalog body must be a JSON object. A bare array or other text throws JSONException
        // to the caller.
        val root = JSONObject(fetch(sb.toString()))
        val items = parseList(root.optJSONArray("data"))
        val pagination = root.optJSONObject("meta")?.optJSONObject("pagination")
        // Without meta.pagination the result assumes a single page. For example, 24 items on
        // requested page 3 give page 3, totalPages 1 and total 24.
        return CatalogPage(
            items = items,
            page = pagination?.optInt("current_page", page) ?: page,
            totalPages = pagination?.optInt("total_pages", 1) ?: 1,
            total = pagination?.optInt("total", items.size) ?: items.size,
        )
    }

    /**
     * This is the only path that parses with detail = true, so only single releases carry
     * episodes. Here a parse error propagates instead of being skipped.
     */
    suspend fun release(idOrAlias: String): Anime =
        parseAnime(JSONObject(fetch("$API/anime/releases/$idOrAlias")), detail = true)

    /** Список тайтлов по AniLibria-id. */
    suspend fun byIds(ids: List<Int>): List<Anime> {
        if (ids.isEmpty()) return emptyList()
        // Duplicates are removed and each id becomes a repeated ids[] parameter. For example, [5,
        // 7, 5] yields ids%5B%5D=5&ids%5B%5D=7.
        val qs = ids.distinct().joinToString("&") { "ids%5B%5D=$it" }
        return parseList(JSONObject(fetch("$API/anime/releases/list?$qs")).optJSONArray("data"))
    }

    // ── Жанры и расписание ──

    data class Genre(val id: Int, val name: String)

    suspend fun genres(): List<Genre> {
        val raw = fetch("$API/anime/genres").trim()
        /**
         * The body may be a bare array or an object with data; a missing data field gives an empty
         * array. Entries without a usable name are skipped, the id defaults to 0, and the result
         * is sorted by name ignoring case.
         */
        val arr = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = str(o, "name") ?: return@mapNotNull null
            Genre(o.optInt("id"), name)
        }.sortedBy { it.name.lowercase() }
    }

    /** Расписание выхода серий на неделю. */
    suspend fun schedule(): List<ScheduleEntry> {
        val raw = fetch("$API/anime/schedule/week").trim()
        // An empty body gives an empty list. Each entry is parsed under runCatching, so one bad
        // entry only drops itself.
        if (raw.isEmpty()) return emptyList()
        val arr = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            runCatching { parseScheduleEntry(o) }.getOrNull()
        }
    }

    /**
     * Returns null when the entry has no release object, and schedule() then skips it.
     */
    private fun parseScheduleEntry(o: JSONObject): ScheduleEntry? {
        val rel = o.optJSONObject("release") ?: return null
        val nm = rel.optJSONObject("name")
        val title = nm?.let { str(it, "main") } ?: nm?.let { str(it, "english") } ?: "Без названия"
        val posterObj = rel.optJSONObject("poster")
        val posterUrl = posterObj?.optJSONObject("optimized")?.let { str(it, "src") }
            ?: posterObj?.let { str(it, "preview") }
            ?: posterObj?.let { str(it, "src") }
        val shikimoriObj = rel.optJSONObject("shikimori")
        // Shikimori's rating is used when it is positive, otherwise rating.average, otherwise 0.0.
        // For example, Shikimori 0 and average 7.8 give 7.8.
        val rating = shikimoriObj?.optDouble("rating", 0.0)?.takeIf { it > 0 }
            ?: rel.optJSONObject("rating")?.optDouble("average", 0.0)
            ?: 0.0
        val genres = rel.optJSONArray("genres")?.let { g ->
            (0 until g.length()).mapNotNull { i -> g.optJSONObject(i)?.let { str(it, "name") } }
        } ?: emptyList()
        val publishDay = rel.optJSONObject("publish_day")
        val shikiId = shikimoriObj?.optInt("id", 0)?.takeIf { it > 0 }?.toString()

        // Сколько серий уже вышло и когда.
        val lastPubEpisode = o.optJSONObject("published_release_episode")
        val lastEpisodeNumber = lastPubEpisode?.optInt("ordinal", 0) ?: 0
        val lastPublishedAt = lastPubEpisode?.let { parseIsoMillis(str(it, "published_at")) }
        val seasonFinished = o.optBoolean("full_season_is_released", false)
        // Номер следующей серии: поле v1, иначе последняя вышедшая + 1.
        val nextEpisodeNumber = o.optInt("next_release_episode_number", 0)
            .let { if (it <= 0 && !seasonFinished && lastEpisodeNumber > 0) lastEpisodeNumber + 1 else it }

        // With next_release_episode_number at 0, last ordinal 5 and the season not finished, the
        // next number becomes 6. A finished season keeps 0. The image argument prefers the
        // Shikimori poster, and the last argument keeps the API poster as a fallback.
        return ScheduleEntry(
            rel.optInt("id"),
            title,
            str(rel, "alias") ?: "",
            shikiId?.let { shikimoriPoster(it) } ?: absolute(posterUrl),
            rating,
            rel.optInt("year", 0),
            genres,
            publishDay?.optInt("value", 0) ?: 0,
            publishDay?.let { str(it, "description") } ?: "",
            nextEpisodeNumber,
            lastEpisodeNumber,
            lastPublishedAt,
            rel.optInt("episodes_total", 0),
            seasonFinished,
            absolute(posterUrl),
        )
    }

    private fun parseIsoMillis(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Берём первые 19 символов (yyyy-MM-dd'T'HH:mm:ss) как UTC.
        val core = value.trim().take(19)
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(core)?.time
        }.getOrNull()
    }

    /** Постер тайтла с Shikimori по его id. */
    private fun shikimoriPoster(shikiId: String?): String? {
        // A blank id or "0" gives no URL. The host can be overridden by the shikimori.url
        // property, which is read on every call.
        if (shikiId.isNullOrBlank() || shikiId == "0") return null
        return "${System.getProperty("shikimori.url") ?: "https://shikimori.one"}/system/animes/original/$shikiId.jpg"
    }

    // ── Сеть: фоновый поток + один повтор при ошибке ──
    private suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        // Two attempts in total. A successful read returns straight out of withContext, skipping
        // the rest of repeat. Any exception, including a bad status, is kept as lastErr and leads
        // to the second attempt.
        var lastErr: Exception? = null
        repeat(2) { attempt ->
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 15000
                    conn.readTimeout = 25000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "Anixory/1.0 (Android)")
                    conn.setRequestProperty("Accept", "application/json")
                    val code = conn.responseCode
                    // Non-2xx statuses become IOException, so they share the retry path with
                    // network errors.
                    if (code !in 200..299) throw IOException("AniLibria API: HTTP $code")
                    return@withContext conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    // Runs whether the read succeeded or threw, so each attempt releases its own
                    // connection.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                lastErr = e
                // The pause happens only after the first failure, so the final failure adds no
                // delay.
                if (attempt == 0) Thread.sleep(400) // пауза перед повтором
            }
        }
        Log.w(TAG, "fetch failed: $url", lastErr)
        // The caller gets an IOException that wraps the last error. The fallback text is used only
        // when that error has no message.
        throw IOException(lastErr?.message ?: "Не удалось загрузить данные", lastErr)
    }

    // ── Парсинг (лояльно: пропускаем битые элементы) ──

    private fun parseResponse(raw: String): List<Anime> {
        val t = raw.trim()
        // Whitespace-only bodies count as empty. A leading "[" marks a bare array; anything else
        // must be an object.
        if (t.isEmpty()) return emptyList()
        return if (t.startsWith("[")) parseList(JSONArray(t))
        else parseList(JSONObject(t).optJSONArray("data"))
    }

    private fun parseList(arr: JSONArray?): List<Anime> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Items are parsed with detail = false, so list results never carry episodes, and an
            // exception drops only that item.
            runCatching { parseAnime(o, detail = false) }.getOrNull()
        }
    }

    private fun parseAnime(o: JSONObject, detail: Boolean): Anime {
        val name = o.optJSONObject("name")
        // When only the english name exists, title and originalTitle are the same string.
        val title = name?.let { str(it, "main") } ?: name?.let { str(it, "english") } ?: "Без названия"
        val original = name?.let { str(it, "english") } ?: name?.let { str(it, "alternative") } ?: ""

        val poster = o.optJSONObject("poster")
        val posterUrl = poster?.optJSONObject("optimized")?.let { str(it, "src") }
            ?: poster?.let { str(it, "preview") }
            ?: poster?.let { str(it, "src") }
        // Only the preview of the first background cover is used for the banner.
        val bgUrl = o.optJSONArray("background_covers")?.let { bg ->
            if (bg.length() > 0) bg.optJSONObject(0)?.let { str(it, "preview") } else null
        }

        val shiki = o.optJSONObject("shikimori")
        val rating = o.optJSONObject("rating")
        val rate = shiki?.optDouble("rating", 0.0)?.takeIf { it > 0 }
            ?: rating?.optDouble("average", 0.0)
            ?: 0.0

        val genres = o.optJSONArray("genres")?.let { g ->
            (0 until g.length()).mapNotNull { i -> g.optJSONObject(i)?.let { str(it, "name") } }
        } ?: emptyList()

        // The age label defaults to 16+ when age_rating or its label is missing.
        val age = o.optJSONObject("age_rating")?.let { str(it, "label") } ?: "16+"
        val ep = o.optInt("episodes_total", 0)
        val ongoing = o.optBoolean("is_ongoing", false)
        val year = o.optInt("year", 0)

        // Озвучка — из members (роль voicing).
        val voicing = ArrayList<String>()
        // Only members whose role.value is exactly "voicing" contribute a nickname. The nicknames
        // are later deduplicated and joined into the studio field.
        o.optJSONArray("members")?.let { m ->
            for (i in 0 until m.length()) {
                val mv = m.optJSONObject(i) ?: continue
                val role = mv.optJSONObject("role")?.let { str(it, "value") }
                if (role == "voicing") str(mv, "nickname")?.let { voicing.add(it) }
            }
        }

        val episodes = if (detail) parseEpisodes(o.optJSONArray("episodes")) else emptyList()

        val shikiId = shiki?.optInt("id", 0)?.takeIf { it > 0 }?.toString()

        // episodesTotal takes the larger of the declared total and the parsed episode count. For
        // example, declared 0 with 12 parsed episodes gives 12.
        return Anime(
            id = o.optInt("id"),
            title = title,
            originalTitle = original,
            year = year,
            rating = rate,
            ageRating = age,
            genres = genres,
            description = str(o, "description") ?: "Описание пока недоступно.",
            status = if (ongoing) "Онгоинг" else "Завершён",
            episodes = episodes,
            posterUrl = shikimoriPoster(shikiId) ?: absolute(posterUrl),
            bannerUrl = absolute(bgUrl),
            alias = str(o, "alias") ?: "",
            studio = voicing.distinct().joinToString(", "),
            episodesTotal = ep.coerceAtLeast(episodes.size),
            shikimoriId = shikiId,
            season = o.optJSONObject("season")?.let { str(it, "description") } ?: "",
            publishDay = o.optJSONObject("publish_day")?.let { str(it, "description") } ?: "",
            durationMin = o.optInt("average_duration_of_episode", 0),
            posterFallbackUrl = absolute(posterUrl),
        )
    }

    private fun parseEpisodes(arr: JSONArray?): List<Episode> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val e = arr.optJSONObject(i) ?: return@mapNotNull null
            val hls1080 = str(e, "hls_1080")
            val hls720 = str(e, "hls_720")
            val hls480 = str(e, "hls_480")
            // An episode with no HLS link at all is dropped. Otherwise the stream prefers 1080,
            // then 720, then 480.
            val url = hls1080 ?: hls720 ?: hls480 ?: return@mapNotNull null
            // A missing ordinal falls back to the 1-based array position.
            val num = e.optInt("ordinal", i + 1)
            // Seconds are floored to minutes with a minimum of 1, and 0 or missing becomes 24. For
            // example, 1430 s gives 23 and 30 s gives 1.
            val durSec = e.optInt("duration", 0)
            Episode(
                number = num,
                title = str(e, "name") ?: "Серия $num",
                durationMin = if (durSec > 0) (durSec / 60).coerceAtLeast(1) else 24,
                streamUrl = url,
                hls480 = hls480,
                hls720 = hls720,
                hls1080 = hls1080,
            )
        }.sortedBy { it.number }
    }

    /** API отдаёт относительные пути; превращаем в абсолютные. */
    private fun absolute(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // Anything starting with http, https included, is kept as-is. Other paths get BASE
        // prepended, so they are expected to begin with a slash.
        return if (path.startsWith("http")) path else "$BASE$path"
    }

    /**
     * Form encoding is used, so spaces become "+" and non-ASCII characters are UTF-8
     * percent-escapes.
     */
    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Безопасное строковое поле: у API бывают null/пустые значения, «null» → null. */
    private fun str(o: JSONObject, key: String): String? {
        // A missing key or JSON null gives null. optString turns numbers into their text, and
        // blank or "null" text is also treated as absent.
        if (!o.has(key) || o.isNull(key)) return null
        val v = o.optString(key)
        return v.takeIf { it.isNotBlank() && it != "null" }
    }
}
