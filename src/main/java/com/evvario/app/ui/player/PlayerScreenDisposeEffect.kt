/*
 * Runs when the player screen leaves composition: it saves the last episode position, then
 * detaches the listener and releases the ExoPlayer.
 */
package com.evvario.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenDisposeEffect(private val onSaveProgress: (Int, Long, Long) -> Unit, private val exoPlayer: ExoPlayer, private val listener: PlayerScreenListener, private val latestDuration: State<Long>, private val latestPosition: State<Long>, private val latestEpisode: State<Int>) :
    DisposableEffectResult {
    override fun dispose() {
        // The State holders are read at disposal time, so this sees the latest values. Nothing is
        // saved if either value is still 0.
        if (latestDuration.value > 0L && latestPosition.value > 0L) {
            onSaveProgress(latestEpisode.value, latestPosition.value, latestDuration.value)
        }
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
