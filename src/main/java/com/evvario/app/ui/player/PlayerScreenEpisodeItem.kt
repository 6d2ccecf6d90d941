/*
 * Draws one numbered cell in the episode grid and switches playback to that episode when tapped.
 * The constructor turns shared Compose state holders into delegated properties. Reads and writes
 * in invoke therefore go to the same state the rest of the player screen uses.
 */
package com.evvario.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.ui.theme.Accent
import com.evvario.app.ui.theme.Card
import com.evvario.app.ui.theme.TextPrimary

internal class PlayerScreenEpisodeItem(
    private val onSaveProgress: (Int, Long, Long) -> Unit,
    episodeNumberDelegate: MutableIntState,
    durationDelegate: MutableLongState,
    positionDelegate: MutableLongState,
    showEpisodesSheetDelegate: MutableState<Boolean>,
    showControlsDelegate: MutableState<Boolean>,
) {
    /**
     * episodeNumber, showEpisodesSheet and showControls are var because a tap writes them.
     * duration and position are val because this item only reads them.
     */
    private var episodeNumber by episodeNumberDelegate
    private val duration by durationDelegate
    private val position by positionDelegate
    private var showEpisodesSheet by showEpisodesSheetDelegate
    private var showControls by showControlsDelegate

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Grid indices start at 0 and episodes at 1. For example, index 0 is episode 1, and that
        // cell is drawn with Accent and white bold text only while episodeNumber is 1.
        val number = index + 1
        val active = number == episodeNumber
        Box(
            modifier = Modifier
                .height(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (active) Accent else Card)
                .clickable {
                    // сохраняем прогресс текущей серии перед переключением
                    if (duration > 0L) onSaveProgress(episodeNumber, position, duration)
                    // The save above reads episodeNumber, so it has to run before this assignment.
                    // If the two were swapped, the old position would be stored under the new
                    // episode. A duration of 0 skips the save.
                    episodeNumber = number
                    showEpisodesSheet = false
                    showControls = true
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = if (active) Color.White else TextPrimary,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
