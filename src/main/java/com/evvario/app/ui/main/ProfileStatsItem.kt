/*
 * Draws the profile's watch statistics as a lazy-list entry. The caller computes the totals and
 * passes them in once. Invoking the object with the item scope emits a summary card, a row of
 * three equal stat tiles and the spacing below them.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.components.StatCard

class ProfileStatsItem(
    private val totalHours: Float,
    private val totalMinutes: Long,
    private val episodesWatched: Int,
    private val progress: List<WatchProgress>,
    private val favorites: Set<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            // The title count is the number of progress entries, so three WatchProgress records
            // show as 3.
            WatchStatsCard(
                totalHours = totalHours,
                totalMinutes = totalMinutes,
                episodesWatched = episodesWatched,
                titles = progress.size,
                modifier = Modifier.padding(horizontal = 20.dp)
            )
            Spacer(Modifier.height(12.dp))
            // Each tile has weight 1f, so they split the width left after padding and two 10dp
            // gaps evenly: 360dp minus 40dp padding minus 20dp of gaps gives 100dp each. Top
            // alignment keeps tiles of uneven height flush at the top.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatCard(
                    value = totalMinutes.toString(),
                    label = "Минут",
                    modifier = Modifier.weight(1f)
                )
                StatCard(
                    value = episodesWatched.toString(),
                    label = "Серий",
                    modifier = Modifier.weight(1f)
                )
                // Only the size of the favourites set is shown here.
                StatCard(
                    value = favorites.size.toString(),
                    label = "В избранном",
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(20.dp))
    }
}
