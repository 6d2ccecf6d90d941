/*
 * Walks the main screen after launch: the bottom-bar tabs, home lists, favourites, stored video
 * quality, history, profile statistics, the about dialog and the guest path back to welcome.
 * profileRow opens the profile tab, scrolls to a row and taps it. Progress seeded through
 * launch(true, ...) holds entries separated by ;. Each entry begins with id, episode, position and
 * duration in ms, and the screens are checked against numbers derived from them.
 */
package com.evvario.app

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 5: main screen tabs, home, profile, history and favourites. */
class MainTest : AppTest() {
    private fun profileRow(t: String) { clickIcon("Профиль"); scrollTo(t); click(t) }

    @Test fun bottomBarSwitchesTabs() {
        launch(); waitFor("Привет, Тест")
        // Each tab is recognised by a text that only that tab shows.
        for ((tab, text) in listOf("Каталог" to "По рейтингу", "Поиск" to "Популярные запросы", "Расписание" to "На этой неделе",
            "Профиль" to "Статистика просмотра", "Главная" to "Что посмотрим сегодня?")) { clickIcon(tab); waitFor(text) }
    }

    @Test fun homeListsLatestAndRecommendedAndCardOpensPage() {
        launch(); waitFor("Клинок рассвета")
        scrollTo("Весенний ветер"); node("Весенний ветер")
        scrollTo("Маленький робот"); click("Маленький робот")
        waitFor("Little Robot")
    }

    @Test fun heartAddsFavouriteAndFavouritesListsItAndGoesBack() {
        launch(); waitFor("Клинок рассвета")
        clickIcon("В избранное")
        assertEquals("1", prefs.getString("favorites", null))
        profileRow("Избранное"); waitFor("Клинок рассвета")
        clickIcon("Назад"); waitFor("Статистика просмотра")
    }

    @Test fun qualityChangeIsKeptAfterRestart() {
        launch(); profileRow("Качество видео"); click("480p")
        // Closing the scenario and launching again shows the choice survives a new activity. It is
        // checked both on screen and in prefs.
        scenario.close(); launch()
        clickIcon("Профиль"); scrollTo("Качество видео"); waitFor("480p")
        assertEquals("480p", prefs.getString("quality", null))
    }

    @Test fun historyShowsEpisodeAndTruncatedPercentAndOpensTitle() {
        // 1379000 of 1380000 ms is 99.93%, shown as 99%, so the percent is cut off rather than
        // rounded.
        launch(true, "progress" to "3,2,1379000,1380000,1")
        scrollTo("Продолжить просмотр"); click("Все")
        waitFor("Серия 2 • 99%"); click("Город теней")
        waitFor("City of Shadows")
    }

    // 2×23+10 min, ep 3 at 0.43 → 3 episodes; exactly 0.05 of ep 1 → 0 episodes, 1 min; unknown duration = 24 min → 24+5, 1 episode.
    @Test fun profileStatisticsFromStoredProgress() {
        // The two favourite ids give the 2 checked below, and the three progress entries give 3
        // тайтлов в истории.
        launch(true, "favorites" to "5,6", "progress" to "1,3,600000,1380000,3;2,1,69000,1380000,2;3,2,300000,0,1")
        clickIcon("Профиль")
        node("86 минут • 4 серий"); node("3 тайтлов в истории"); node("2")
    }

    @Test fun aboutDialog() {
        launch(); profileRow("О приложении")
        waitFor("нативный Android-клиент", true); click("OK")
        assertTrue(gone("нативный Android-клиент", true))
    }

    @Test fun guestSkipsInAndLoginPromptReturnsToWelcome() {
        // Пропустить sits below the fold, so it is scrolled into view. Skipping signs in as a
        // guest without storing user_name.
        launch(false); node("Пропустить").performScrollTo().performClick()
        waitFor("Привет, Гость"); profileRow("Войти в профиль")
        waitFor("Войти с помощью")
        assertNull(prefs.getString("user_name", null))
    }
}
