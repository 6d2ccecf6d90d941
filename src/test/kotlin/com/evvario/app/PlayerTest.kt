/*
 * MediaTest gives the player and Kodik tests a time pump and navigation helpers on top of AppTest,
 * and PlayerTest uses them on the AniLiberty player. advance steps the Robolectric main looper and
 * the Compose clock together until a condition holds. requested waits through advance for a stub
 * request, and watch opens a title and picks a source. The player tests check which HLS path is
 * requested, the progress string written to prefs, and the fallbacks to Kodik.
 */
package com.evvario.app

import android.os.Looper
import androidx.test.espresso.Espresso.pressBack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Helpers for the player and Kodik tests. */
abstract class MediaTest : AppTest() {
    /** ExoPlayer moves on only while the looper's clock advances: 50 ms steps until [done] (at most 30 s). */
    fun advance(done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            // The looper and the Compose clock move by the same 50 ms, so playback and UI stay in
            // step, then waitForIdle lets recomposition settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            rule.waitForIdle()
            // A short real sleep lets other threads run between steps.
            Thread.sleep(5)
        }
    }

    /**
     * Waits through advance rather than waitUntil, so the looper keeps moving while the request is
     * awaited.
     */
    fun requested(path: String) = advance { Stub.requests().any { path in it } }

    /** Scrolls to [text] (scrollTo waits until a list holds it), then taps it. */
    fun open(text: String) {
        scrollTo(text)
        click(text)
    }

    /** Opens [title] (a home card, or from the catalogue when [catalog]) and picks [source] under "Смотреть". */
    fun watch(title: String = "Клинок рассвета", source: String = "AniLiberty", catalog: Boolean = false) {
        // From home the card is shown directly. With catalog set, the Каталог tab is opened first.
        if (catalog) click("Каталог")
        open(title)
        open("Смотреть")
        click(source)
    }
}

class PlayerTest : MediaTest() {
    /**
     * The fields of a single stored entry, in the order id, episode, position and duration.
     */
    private fun progress() = prefs.getString("progress", "")!!.split(",")

    @Test
    fun continueCardOpensSavedEpisodeAtStoredQuality() {
        launch(true, "quality" to "480p", "progress" to "1,2,1000,100000,1")
        open("Серия 2")
        // The stored 480p picks the 480.m3u8 playlist for the saved episode 2.
        requested("/anilibria/hls/1/2/480.m3u8")
    }

    @Test
    fun leavingSavesProgressShownInHistory() {
        launch()
        watch()
        // Waiting for the time label to reach 0:01 gives a position worth saving.
        advance { !gone("0:01 /", true) }
        clickIcon("Назад")
        waitFor("Продолжить")
        pressBack()
        click("Профиль")
        open("История")
        waitFor("Серия 1 • ", true)
    }

    @Test
    fun episodesSheetSwitchesAndSavesPrevious() {
        launch()
        watch()
        advance { !gone("0:01 /", true) }
        click("Серии")
        click("3")
        requested("/anilibria/hls/1/3/")
        waitFor("Серия 3")
        val (id, ep, pos, dur) = progress()
        // Switching to episode 3 saves the episode being left, 1, with a position of at least 1 ms
        // and below its duration.
        assertEquals(listOf("1", "1"), listOf(id, ep))
        assertTrue(pos.toLong() in 1 until dur.toLong())
    }

    @Test
    fun qualitySheetKeepsChoice() {
        launch()
        watch()
        click("Авто")
        click("480p")
        requested("/anilibria/hls/1/1/480.m3u8")
        assertEquals("480p", prefs.getString("quality", null))
    }

    @Test
    fun episodeEndMovesToNextAndSavesWatched() {
        launch()
        watch()
        advance { prefs.contains("progress") }
        val (id, ep, pos, dur) = progress()
        // The first progress write comes when episode 1 ends, saved with position equal to
        // duration, so it counts as watched.
        assertEquals(listOf("1", "1", dur), listOf(id, ep, pos))
        waitFor("Серия 2")
        requested("/anilibria/hls/1/2/")
    }

    @Test
    fun brokenStreamOffersKodik() {
        // The stored progress for title 2 puts it on the continue list. Its stream fails, and the
        // error offers Kodik.
        launch(true, "progress" to "2,1,1000,100000,1")
        open("Весенний ветер")
        advance { !gone("Смотреть в Kodik") }
        node("Не удалось воспроизвести поток")
        click("Смотреть в Kodik")
        waitFor("Субтитры Wakanim")
    }

    @Test
    fun titleWithoutStreamsShowsErrorAtOnce() {
        launch(true, "progress" to "7,1,1000,100000,1")
        open("Без звука")
        // Title 7 has no AniLiberty streams, so the error shows without advancing playback, and
        // Kodik then finds no translations either.
        node("У этого тайтла нет потоков AniLiberty")
        click("Смотреть в Kodik")
        waitFor("Для этого тайтла не нашлось озвучек на Kodik.")
    }
}
