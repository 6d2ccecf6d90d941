/*
 * Checks the page for Клинок рассвета, release 1, against stub data: info, episodes, the watch
 * choices, favourites, Shikimori data and retry after a failed release request. openTitle launches
 * signed in, with any stored prefs given, and opens the card. play taps a watch button and expects
 * the app player at a given episode. It then picks AniLiberty and waits, through
 * MediaTest.requested, for that episode's HLS path.
 */
package com.evvario.app

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class DetailTest : MediaTest() {
    private fun openTitle(vararg stored: Pair<String, String>) {
        launch(true, *stored)
        click("Клинок рассвета")
        node("Blade of Dawn")
    }

    private fun play(button: String, episode: Int) {
        open(button)
        node("Плеер приложения • серия $episode")
        node("AniLiberty").performClick()
        requested("/anilibria/hls/1/$episode/")
    }

    @Test
    fun titlePageShowsStubDataAndEpisodes() {
        openTitle()
        node("Онгоинг"); node("Экшен", true); node("Anzen, Hekomi"); node("12")
        scrollTo("Серия 3"); node("Серия 3")
        scrollTo("Серия 1"); node("Серия 1")
    }

    @Test
    fun watchWithoutProgressPlaysEpisode1() {
        openTitle()
        play("Смотреть", 1)
    }

    @Test
    fun storedProgressContinuesSavedEpisode() {
        // The progress fields read title 1, episode 2, 30 s of 23 min. The saved episode turns the
        // button into Продолжить and plays episode 2.
        openTitle("progress" to "1,2,30000,1380000,1")
        play("Продолжить", 2)
    }

    @Test
    fun kodikChoiceOpensSources() {
        openTitle()
        scrollTo("Смотреть"); click("Смотреть")
        click("Озвучки и субтитры Kodik")
        node("AniDUB")
    }

    @Test
    fun heartAddsAndRemovesFavourite() {
        openTitle()
        scrollTo("Смотреть"); waitFor("Смотреть")
        clickIcon("В избранное")
        assertEquals("1", prefs.getString("favorites", null))
        clickIcon("В избранное")
        // Removing the last favourite leaves the key holding an empty string rather than deleting
        // it, since the null default is not returned.
        assertEquals("", prefs.getString("favorites", null))
    }

    @Test
    fun shikimoriInfoAndReviewsShow() {
        openTitle()
        scrollTo("Голосов"); node("8.45"); node("932"); node("Япония"); node("Studio Sakura")
        scrollTo("Сакура_фан"); node("Отзывы Shikimori"); node("Положительный")
    }

    @Test
    fun failingReleaseShowsRetryThatRecovers() {
        // Only the release request fails, so the page still opens while its episode list shows the
        // error.
        Stub.fail("/anilibria/api/v1/anime/releases/1")
        openTitle()
        scrollTo("Серии не загрузились"); node("Серии не загрузились")
        Stub.fail("/anilibria/api/v1/anime/releases/1", false)
        click("Повторить")
        scrollTo("Серия 3"); node("Серия 3")
    }
}
