/*
 * Calls the Kodik search endpoint and turns its JSON results into a flat list of entries. search
 * runs on the IO dispatcher, builds a query keyed by Shikimori id or by title, hands the URL to
 * get and then maps each result object, dropping those without a link and repeats of the same
 * link. get makes one blocking HttpURLConnection request and throws IOException on a non-2xx
 * status. The base URL and token can be overridden through JVM system properties.
 */
package com.evvario.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Клиент поиска Kodik (kodikapi.com/search): озвучки и субтитры тайтла.
 * Ошибка сети или HTTP пробрасывается как IOException.
 */
object KodikApi {
    private val BASE = System.getProperty("kodik.url") ?: "https://kodikapi.com"
    private val TOKEN = System.getProperty("kodik.token") ?: ""

    /**
     * One search result. translationLabel, translationId and isVoice come from the result's nested
     * translation object, and they end up empty or false when that object is missing.
     */
    data class Item(
        val link: String,
        val title: String,
        val translationLabel: String,
        val translationId: String,
        val episodesCount: Int,
        val isVoice: Boolean,
        val year: Int,
        val quality: String,
    )

    /** Ищет по Shikimori-id, если он есть, иначе по названию; повторы одной ссылки отбрасываются. */
    suspend fun search(title: String, shikimoriId: String?): List<Item> = withContext(Dispatchers.IO) {
        /**
         * Only one key is sent. A non-null shikimoriId is used even when it is blank, and the
         * title is then not sent.
         */
        val by = if (shikimoriId != null) "shikimori_id=${encode(shikimoriId)}" else "title=${encode(title)}"
        /**
         * A body that is not a JSON object makes the JSONObject constructor throw JSONException
         * rather than IOException. A missing results array gives an empty list.
         */
        val results = JSONObject(get("$BASE/search?token=${encode(TOKEN)}&$by")).optJSONArray("results")
            ?: return@withContext emptyList()
        (0 until results.length()).mapNotNull { i ->
            val o = results.optJSONObject(i) ?: return@mapNotNull null
            val link = o.optString("link").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val tr = o.optJSONObject("translation")
            // episodesCount prefers episodes_count, then last_episode, then 0. For example, a
            // result with only last_episode 12 gets 12. A blank title falls back to the title that
            // was searched for.
            Item(
                link = link,
                title = o.optString("title").ifBlank { title },
                translationLabel = tr?.optString("title").orEmpty(),
                translationId = tr?.optString("id").orEmpty(),
                episodesCount = o.optInt("episodes_count", o.optInt("last_episode", 0)),
                isVoice = tr?.optString("type") == "voice",
                year = o.optInt("year", 0),
                quality = o.optString("quality"),
            )
        }.distinctBy { it.link }
    }

    /**
     * Uses form encoding, so a space becomes + and non-ASCII characters become percent escapes of
     * their UTF-8 bytes.
     */
    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 18000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // Reading responseCode sends the request. An error status is reported by code alone,
            // and its error body is never read.
            if (code !in 200..299) throw IOException("Kodik: HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after the body has been read or after the status exception, so the connection
            // is released on both paths.
            conn.disconnect()
        }
    }
}
