/*
 * Keeps the player screen's arguments, so the Compose runtime can call this object with a Composer
 * and an int to rerun recomposePlayerScreen with the same values.
 */
package com.evvario.app.ui.player

import androidx.compose.runtime.Composer
import com.evvario.app.data.Anime
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress

/** Перезапуск композиции плеера с сохранёнными аргументами. */
class PlayerScreenRecomposeLambda(
    val anime: Anime,
    val episodeNumber: Int,
    val quality: VideoQuality,
    val progress: WatchProgress?,
    val onDismiss: () -> Unit,
    val onSelect: (VideoQuality) -> Unit,
    val onRetry: () -> Unit,
    val onSaveProgress: (Int, Long, Long) -> Unit,
    val flags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes every stored field unchanged, followed by the composer and int it receives. The order
     * has to match the parameters of recomposePlayerScreen.
     */
    override fun invoke(composer: Composer, force: Int) {
        recomposePlayerScreen(anime, episodeNumber, quality, progress, onDismiss, onSelect, onRetry, onSaveProgress, flags, composer, force)
    }
}
