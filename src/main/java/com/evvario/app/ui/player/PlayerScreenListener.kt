/*
 * Copies ExoPlayer events into Compose state shared with the player screen: the playing and
 * buffering flags, duration, error text and episode number. When an episode ends and a later one
 * exists, it records the finished episode as fully watched and moves to the next one. The latest*
 * values are read-only State views, so each callback reads current values, not ones captured when
 * the listener was built.
 */
package com.evvario.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenListener internal constructor(private val isPlayingDelegate: MutableState<Boolean>, private val exoPlayer: ExoPlayer, private val onSaveProgress: (Int, Long, Long) -> Unit, private val isBufferingDelegate: MutableState<Boolean>, private val durationDelegate: MutableLongState, private val latestEpisodeDelegate: State<Int>, private val latestEpisodeCountDelegate: State<Int>, private val latestDurationDelegate: State<Long>, private val episodeNumberDelegate: MutableIntState, private val showControlsDelegate: MutableState<Boolean>, private val errorMessageDelegate: MutableState<String?>) :
    Player.Listener {
    private var isPlaying by isPlayingDelegate
    private var isBuffering by isBufferingDelegate
    private var duration by durationDelegate
    private val latestEpisode by latestEpisodeDelegate
    private val latestEpisodeCount by latestEpisodeCountDelegate
    private val latestDuration by latestDurationDelegate
    private var episodeNumber by episodeNumberDelegate
    private var showControls by showControlsDelegate
    private var errorMessage by errorMessageDelegate

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Every state other than buffering clears the flag, including ended and idle.
        isBuffering = state == Player.STATE_BUFFERING
        // Duration is read only once the player is ready. An unknown, negative duration is stored
        // as 0, and the episode grid then skips saving.
        if (state == Player.STATE_READY) duration = exoPlayer.duration.coerceAtLeast(0L)
        // For example, when episode 3 of 12 ends, episode 3 is saved with position equal to its
        // duration and the screen moves to episode 4. When episode 12 of 12 ends, nothing happens.
        if (state == Player.STATE_ENDED && latestEpisode < latestEpisodeCount) {
            onSaveProgress(latestEpisode, latestDuration, latestDuration)
            episodeNumber = latestEpisode + 1
            showControls = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        errorMessage = "Не удалось воспроизвести поток"
    }
}
