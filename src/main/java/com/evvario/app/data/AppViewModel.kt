/*
 * Keeps the session, favorite ids, watch progress and video quality in private SharedPreferences
 * and exposes each as a read-only StateFlow. Each flow is seeded once at construction from stored
 * strings. Every mutator updates the flow and writes its key with apply, so observers see the
 * change before the disk write finishes. Favorites and progress are stored as delimited text, so
 * the parse and encode code must agree on one format.
 */
package com.evvario.app.data

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Лёгкое хранилище на SharedPreferences:
 * аккаунт, избранное, прогресс просмотра и качество видео.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must stay above the flows, because their initializers call the load functions, which read
     * prefs during construction.
     */
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _session = MutableStateFlow<Session?>(loadSession())
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _favorites = MutableStateFlow(loadFavorites())
    val favorites: StateFlow<Set<Int>> = _favorites.asStateFlow()

    private val _progress = MutableStateFlow(loadProgress())
    val progress: StateFlow<List<WatchProgress>> = _progress.asStateFlow()

    private val _quality = MutableStateFlow(
        VideoQuality.fromLabel(prefs.getString(KEY_QUALITY, VideoQuality.AUTO.label))
    )
    val quality: StateFlow<VideoQuality> = _quality.asStateFlow()

    fun signIn(name: String, email: String, provider: String) {
        prefs.edit()
            .putString(KEY_NAME, name)
            .putString(KEY_EMAIL, email)
            .putString(KEY_PROVIDER, provider)
            .putBoolean(KEY_GUEST, false)
            .apply()
        _session.value = Session(name, email, provider, isGuest = false)
    }

    /** Вход в гостевом режиме. */
    fun continueAsGuest() {
        prefs.edit()
            .putString(KEY_NAME, "Гость")
            .putString(KEY_EMAIL, "")
            .putString(KEY_PROVIDER, "Гостевой режим")
            .putBoolean(KEY_GUEST, true)
            .apply()
        _session.value = Session("Гость", "", "Гостевой режим", isGuest = true)
    }

    /**
     * Removing the name key alone would already make loadSession return null on the next launch;
     * all four keys are cleared so no stale fields remain.
     */
    fun signOut() {
        prefs.edit()
            .remove(KEY_NAME).remove(KEY_EMAIL).remove(KEY_PROVIDER).remove(KEY_GUEST)
            .apply()
        _session.value = null
    }

    /**
     * add returns false when the id is already present, so that id is removed instead; toggling 7
     * on {3, 7} leaves {3}, stored as "3".
     */
    fun toggleFavorite(animeId: Int) {
        val current = _favorites.value.toMutableSet()
        if (!current.add(animeId)) current.remove(animeId)
        _favorites.value = current
        prefs.edit().putString(KEY_FAVORITES, current.joinToString(",")).apply()
    }

    fun updateProgress(animeId: Int, episode: Int, positionMs: Long, durationMs: Long) {
        // Zero or negative values are dropped, so a player that has not started yet cannot save an
        // empty entry.
        if (positionMs <= 0 || durationMs <= 0) return
        val entry = WatchProgress(animeId, episode, positionMs, durationMs, System.currentTimeMillis())
        // Keeps at most one entry per anime, newest first, capped at 40; saving a 41st anime drops
        // the oldest one.
        val updated = (_progress.value.filterNot { it.animeId == animeId } + entry)
            .sortedByDescending { it.updatedAt }
            .take(40)
        _progress.value = updated
        prefs.edit().putString(KEY_PROGRESS, encodeProgress(updated)).apply()
    }

    /**
     * Returns the single entry for this anime or null, since updateProgress never keeps
     * duplicates.
     */
    fun progressFor(animeId: Int): WatchProgress? =
        _progress.value.find { it.animeId == animeId }

    fun setQuality(quality: VideoQuality) {
        _quality.value = quality
        prefs.edit().putString(KEY_QUALITY, quality.label).apply()
    }

    private fun loadSession(): Session? {
        // A session exists only when a name is stored; missing email or provider fall back to
        // defaults.
        val name = prefs.getString(KEY_NAME, null) ?: return null
        return Session(
            name = name,
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            provider = prefs.getString(KEY_PROVIDER, "Anixory") ?: "",
            isGuest = prefs.getBoolean(KEY_GUEST, false),
        )
    }

    /**
     * Pieces that are not integers are skipped rather than failing the whole set.
     */
    private fun loadFavorites(): Set<Int> =
        prefs.getString(KEY_FAVORITES, null)
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.toSet()
            ?: emptySet()

    /**
     * Records are split on ';' and fields on ','; a record without exactly five numeric fields is
     * dropped, and the rest are sorted newest first.
     */
    private fun loadProgress(): List<WatchProgress> =
        prefs.getString(KEY_PROGRESS, null)
            ?.split(";")
            ?.mapNotNull { raw ->
                val p = raw.split(",")
                if (p.size != 5) return@mapNotNull null
                WatchProgress(
                    animeId = p[0].toIntOrNull() ?: return@mapNotNull null,
                    episode = p[1].toIntOrNull() ?: return@mapNotNull null,
                    positionMs = p[2].toLongOrNull() ?: return@mapNotNull null,
                    durationMs = p[3].toLongOrNull() ?: return@mapNotNull null,
                    updatedAt = p[4].toLongOrNull() ?: return@mapNotNull null,
                )
            }
            ?.sortedByDescending { it.updatedAt }
            ?: emptyList()

    /**
     * Field order must match the indexes read in loadProgress.
     */
    private fun encodeProgress(list: List<WatchProgress>): String =
        list.joinToString(";") {
            "${it.animeId},${it.episode},${it.positionMs},${it.durationMs},${it.updatedAt}"
        }

    /**
     * Renaming any of these keys leaves existing stored data unread.
     */
    private companion object {
        const val PREFS = "evvario_prefs"
        const val KEY_NAME = "user_name"
        const val KEY_EMAIL = "user_email"
        const val KEY_PROVIDER = "user_provider"
        const val KEY_GUEST = "user_guest"
        const val KEY_FAVORITES = "favorites"
        const val KEY_PROGRESS = "progress"
        const val KEY_QUALITY = "quality"
    }
}
