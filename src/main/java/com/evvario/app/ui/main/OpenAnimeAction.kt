/*
 * Function object that, when invoked, opens the pair's entry through onOpenAnimeId by its animeId.
 */
package com.evvario.app.ui.main

import com.evvario.app.data.ScheduleEntry

import kotlin.Pair

internal class OpenAnimeAction(
    private val onOpenAnimeId: (Int) -> Unit,
    private val pair: Pair<ScheduleEntry, Long?>,
) : () -> Unit {
    override fun invoke() {
        onOpenAnimeId(pair.first.animeId)
    }
}
