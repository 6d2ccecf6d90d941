/*
 * Exercises the catalogue and search tabs against Stub, which tests steer with Stub.fail and
 * Stub.delay. The tests check visible counts and the request paths that Stub.requests recorded.
 * req waits on those paths, bottom pushes every scrollable list to its end until a text appears,
 * and opens taps a card, then checks the title page and its release request. Failures are switched
 * on before the action they should break and off again before the retry, so each retry is shown to
 * recover.
 */
package com.evvario.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 6: the catalogue tab and the search tab against the stub. */
class CatalogTest : AppTest() {
    /**
     * onNode needs exactly one matching field. Clearing first makes each call replace the query
     * instead of appending to it.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /** Waits until the app has asked the stub for a path containing [part]. */
    private fun req(part: String) = rule.waitUntil(10_000) { Stub.requests().any { part in it } }

    /** Scrolls the lists to their ends until [text] shows there (below the fold, or on a page still loading). */
    private fun bottom(text: String) = rule.waitUntil(15_000) {
        // Any node with a vertical scroll range counts as a list, and the lookup runs on every
        // poll because scrolling can load a page and add nodes.
        val lists = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Scrolling 1e5 px goes past any end. runCatching ignores lists that vanish or refuse the
        // action between the fetch and the scroll.
        repeat(lists.fetchSemanticsNodes().size) { i -> runCatching { lists[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e5f) } } }
        !gone(text)
    }

    private fun opens(title: String, original: String, id: Int) {
        click(title)
        waitFor(original)
        // Also requires that the release endpoint for this id was asked for.
        req("/anime/releases/$id")
    }

    private fun catalog() {
        launch()
        click("Каталог")
        waitFor("30 тайтлов")
    }

    @Test fun catalogListsFirstPageAndOpensTitle() {
        catalog()
        // Page one asks for 24 items, freshest first. %5B and %5D are the URL-encoded brackets of
        // f[sorting].
        req("catalog/releases?page=1&limit=24&f%5Bsorting%5D=FRESH_AT_DESC")
        opens("Клинок рассвета", "Blade of Dawn", 1)
    }

    @Test fun catalogSortGenreAndTextChangeTheList() {
        catalog()
        click("По рейтингу")
        waitFor("Маленький робот")
        click("Драма")
        waitFor("9 тайтлов")
        // Sort and genre combine in one request: RATING_DESC plus f[genres][0]=3 for Драма. The
        // count drops from 30 to 9, and the text query then brings it to 2.
        req("RATING_DESC&f%5Bgenres%5D%5B0%5D=3")
        type("город")
        waitFor("2 тайтлов")
        node("Город теней")
    }

    @Test fun catalogScrollAppendsPageTwoOnceToTheEnd() {
        catalog()
        bottom("Маленький робот")
        bottom("Это весь каталог")
        // 30 titles at 24 per page leave 6 for page two, which ends the list. Scrolling to the end
        // twice must still request page two exactly once.
        assertEquals(1, Stub.requests().count { "catalog/releases?page=2&" in it })
    }

    @Test fun catalogShowMoreAfterFailedPageTwo() {
        catalog()
        // The failure is switched on after page one has loaded, so only page two fails, and it
        // must offer Показать ещё.
        Stub.fail("/anilibria/api/v1/anime/catalog")
        bottom("Показать ещё")
        req("catalog/releases?page=2&")
        waitFor("Показать ещё")
        // The retry is manual: the button is tapped only once the stub answers again.
        Stub.fail("/anilibria/api/v1/anime/catalog", false)
        click("Показать ещё")
        bottom("Маленький робот")
        bottom("Это весь каталог")
    }

    @Test fun catalogErrorRetryRecovers() {
        // Failing before launch makes the catalogue's first load fail, so the full error screen
        // shows instead of a list.
        Stub.fail("/anilibria")
        launch()
        click("Каталог")
        waitFor("Каталог недоступен")
        Stub.fail("/anilibria", false)
        bottom("Повторить")
        click("Повторить")
        waitFor("30 тайтлов")
    }

    @Test fun catalogQueryTypedWhileFirstPageLoadsEndsEmptyNotFailed() {
        // A 1500 ms delay keeps page one in flight while the query is typed. The late page must
        // not end in an error, and the query with no match ends empty.
        Stub.delay("/anilibria/api/v1/anime/catalog", 1500)
        launch()
        click("Каталог")
        type("яяя")
        waitFor("Ничего не найдено", timeout = 15_000)
    }

    @Test fun searchByTextFindsAndOpensTitle() {
        launch()
        click("Поиск")
        type("рыцарь")
        waitFor("Найдено: 1")
        opens("Последний рыцарь", "The Last Knight", 6)
    }

    @Test fun searchGenreThenCountryNarrowThroughShikimori() {
        launch()
        click("Поиск")
        click("Драма")
        waitFor("Найдено: 9")
        // The country filter goes through Shikimori: the 9 genre results narrow to 1, and the
        // request for anime 5007 shows the lookup happened.
        click("🇨🇳 Китай")
        waitFor("Найдено: 1", timeout = 15_000)
        node("Без звука")
        req("/shikimori/api/animes/5007")
    }

    @Test fun searchCountryPickedWhileGenreLoadsEndsWithResult() {
        launch()
        click("Поиск")
        waitFor("Драма")
        // The delay is set after the tab has loaded, so the genre request is the slow one, and the
        // country is picked while it is still running.
        Stub.delay("/anilibria/api/v1/anime/catalog", 1500)
        click("Драма")
        click("🇨🇳 Китай")
        waitFor("Найдено: 1", timeout = 15_000)
    }

    @Test fun popularQueryChipSearchesNothingFoundAndClears() {
        launch()
        click("Поиск")
        click("Фрирен")
        // The chip's text must reach the server as a UTF-8 URL-encoded query.
        req("search/releases?query=" + URLEncoder.encode("Фрирен", "UTF-8"))
        waitFor("Ничего не найдено")
        clickIcon("Очистить")
        waitFor("Популярные запросы")
    }

    @Test fun searchErrorRetryRecovers() {
        Stub.fail("/anilibria")
        launch()
        click("Поиск")
        // With anilibria failing, the top list is already empty before any query is typed.
        bottom("Топ пока пуст")
        type("рыцарь")
        bottom("Поиск не удался")
        Stub.fail("/anilibria", false)
        bottom("Повторить")
        click("Повторить")
        waitFor("Найдено: 1")
    }
}
