/*
 * Checks the schedule tab against stub data, plus the pure function nextReleaseAt. open launches,
 * opens the tab and waits for the nearest-release card. day taps a weekday chip and expects a
 * text, and tapping the same chip again clears the filter back to the whole week.
 */
package com.evvario.app

import com.evvario.app.data.ScheduleEntry
import com.evvario.app.ui.main.nextReleaseAt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest : AppTest() {
    private fun open() {
        launch()
        click("Расписание")
        waitFor("Ближайший релиз")
    }

    @Test
    fun weekListsAndDayChipNarrowsAndClears() {
        open()
        scrollTo("Клинок рассвета"); node("Вышла серия 3"); node("Следующая: серия 4")
        day("Ср", "Выходят в среду")
        node("Весенний ветер")
        assertTrue(gone("Клинок рассвета"))
        day("Ср", "На этой неделе")
        node("Клинок рассвета")
        // The stub week has nothing on Thursday, so the empty text shows.
        day("Чт", "В этот день серий нет")
    }

    private fun day(chip: String, then: String) {
        scrollTo(chip); click(chip); scrollTo(then); node(then)
    }

    @Test
    fun nearestCardNamesNextTitleWithCountdown() {
        open()
        node("Город теней"); node("Серия 6"); node("через 17 ч", true)
    }

    @Test
    fun rowOpensItsTitle() {
        open()
        scrollTo("Клинок рассвета"); click("Клинок рассвета")
        node("Blade of Dawn")
    }

    @Test
    fun failingServerShowsErrorAndRetryRecovers() {
        Stub.fail("/anilibria/api/v1/anime/schedule")
        launch()
        click("Расписание")
        node("Расписание недоступно")
        Stub.fail("/anilibria/api/v1/anime/schedule", false)
        click("Повторить")
        node("Серия 6")
    }

    @Test
    fun nextReleaseIsWholeWeeksAfterLastEpisode() {
        // All times are in ms: h is an hour, w a week, and now lies 5 h past a whole number of
        // weeks.
        val h = 3_600_000L; val w = 168 * h; val now = 3000 * w + 5 * h
        fun at(ago: Long?, next: Int = 4, fin: Boolean = false) = nextReleaseAt(
            ScheduleEntry(1, "t", "", null, 0.0, 0, emptyList(), 1, "", next, 3, ago?.let { now - it * h }, 0, fin), now)
        // The result is the first whole week after the last episode that is still ahead of now. 30
        // h ago gives 168 − 30 = 138 h ahead, and 200 h ago gives 2·168 − 200 = 136 h.
        assertEquals(now + 138 * h, at(30))
        assertEquals(now + 136 * h, at(200))
        // Exactly one week ago lands on now + w, not on now.
        assertEquals(now + w, at(168))
        // A finished title, a next episode of 0 or no last-episode time each give null.
        assertEquals(null, at(30, fin = true))
        assertEquals(null, at(30, next = 0))
        assertEquals(null, at(null))
    }
}
