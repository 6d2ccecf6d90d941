/*
 * Covers the Kodik source through MediaTest.watch with source Kodik: the translation list, error
 * and retry, refresh during a slow search, the WebView player and the full-screen web player.
 * openPlayer launches, picks Kodik for the default title and taps the AniLibria.TV translation.
 * The URL loaded in the WebView is then the result that gets checked.
 */
package com.evvario.app

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class KodikTest : MediaTest() {
    /**
     * Counts matches without asserting, so zero is a valid result.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun openPlayer() {
        launch()
        watch(source = "Kodik")
        click("AniLibria.TV")
    }

    @Test
    fun listsTranslationsWithTheirKind() {
        launch()
        watch(source = "Kodik")
        waitFor("Crunchyroll")
        for (t in listOf("AniLibria.TV", "AniDUB", "HDTVRip 720p • 2 сер.", "Клинок рассвета • 2025")) node(t)
        // Of the three translations, AniLibria.TV, AniDUB and Crunchyroll, two carry the
        // voice-over label and one the subtitles label.
        assertEquals(listOf(2, 1), listOf(count("Озвучка"), count("Субтитры")))
    }

    @Test
    fun failingServerShowsErrorAndRetryRecovers() {
        Stub.fail("/kodik")
        launch()
        watch(source = "Kodik")
        waitFor("Kodik недоступен")
        Stub.fail("/kodik", false)
        click("Повторить")
        waitFor("AniLibria.TV")
    }

    @Test
    fun refreshDuringSearchEndsWithTheList() {
        // The 1500 ms delay keeps the first search running when refresh is tapped, and the list
        // must still arrive.
        Stub.delay("/kodik", 1500)
        launch()
        watch(source = "Kodik")
        clickIcon("Обновить")
        waitFor("AniLibria.TV", timeout = 15_000)
    }

    @Test
    fun translationPlaysLinkWithHttps() {
        openPlayer()
        // The link played must be exactly this https URL.
        rule.waitUntil(10_000) { webViewUrl() == "https://kodik.stub/seria/1001/a1/720p" }
    }

    @Test
    fun episodeChipOpensAppPlayer() {
        openPlayer()
        click("2")
        requested("/anilibria/hls/1/2/")
        waitFor("Серия 2")
    }

    @Test
    fun fullScreenOpensWebPlayerByShikimoriId() {
        openPlayer()
        clickIcon("Во весь экран")
        // The full-screen player is looked up by the title's Shikimori id 5001 and by both anime
        // types.
        rule.waitUntil(10_000) { webViewUrl() == "https://kodik.cc/find-player?shikimoriID=5001&types=anime,anime-serial" }
    }

    @Test
    fun webPlayerWithoutIdSaysSo() {
        launch()
        // This title is reached through the catalogue and has no Shikimori id, so full screen
        // reports that instead of loading a player.
        watch("Кофейня у моря", "Kodik", catalog = true)
        click("SHIZA Project")
        clickIcon("Во весь экран")
        waitFor("Нет Shikimori ID — Kodik-плеер не найти")
    }
}
