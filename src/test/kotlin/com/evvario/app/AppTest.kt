package com.evvario.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.evvario.app.data.CatalogRepository
import com.evvario.app.data.ShikimoriApi
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-in servers of stubs/, started once per test JVM; the API base URLs point at them. */
object Stub {
    val base: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        "http://127.0.0.1:$port".also {
            System.setProperty("anilibria.url", "$it/anilibria")
            System.setProperty("shikimori.url", "$it/shikimori")
            System.setProperty("kodik.url", "$it/kodik")
        }
    }

    private fun control(path: String) = (URL("$base/control/$path").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        inputStream.bufferedReader().use { it.readText() }.also { disconnect() }
    }

    /** Makes every path under [prefix] (e.g. "/kodik") answer HTTP 500 until turned off. */
    fun fail(prefix: String, on: Boolean = true) = control("fail?prefix=$prefix&on=${if (on) 1 else 0}")

    /** Holds every answer under [prefix] back by [ms] milliseconds. */
    fun delay(prefix: String, ms: Int) = control("delay?prefix=$prefix&ms=$ms")

    /** The paths the app asked the stub for since the test began. */
    fun requests(): List<String> = control("requests").lines()

    fun reset() {
        control("reset")
        // The repositories are process-wide objects: start each test from empty caches.
        for (o in listOf(CatalogRepository, ShikimoriApi)) o.javaClass.declaredFields.forEach { f ->
            f.isAccessible = true
            val v = f.get(o)
            if (v is MutableMap<*, *>) v.clear()
            else if (!java.lang.reflect.Modifier.isFinal(f.modifiers) && v is List<*>) f.set(o, emptyList<Any>())
        }
    }
}

/** Drives the real app from MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val setUp = object : ExternalResource() {
        override fun before() {
            Stub.base
            Stub.reset()
            // A screen that never settles fails within 15 s (surefire then tries the test again).
            IdlingPolicies.setMasterPolicyTimeout(15, TimeUnit.SECONDS)
            // AndroidViewModelFactory caches the first Application in a static that Robolectric keeps.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // Robolectric clears the main looper between tests. A post it drops there leaves Compose's
            // UI dispatcher marked as scheduled for good, so snapshot changes are no longer applied
            // and screens never get idle: clear the marks and dispatch again.
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val field = { name: String -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true } }
            synchronized(field("lock").get(dispatcher)) {
                field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
                field("scheduledFrameDispatch").setBoolean(dispatcher, false)
            }
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("evvario_prefs", 0)

    /** Starts the app; a signed-in session and other stored values are written first. */
    fun launch(signedIn: Boolean = true, vararg stored: Pair<String, String>) {
        prefs.edit().apply {
            if (signedIn) putString("user_name", "Тест").putString("user_email", "test@mail.example")
            stored.forEach { (k, v) -> putString(k, v) }
        }.commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Ends the activity, so its player is released before the next test. */
    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, substring)
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        rule.waitForIdle()
    }

    fun clickIcon(description: String) {
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description)[0].performClick()
        rule.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 30_000) {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Scrolls a scrollable container to the node with [text], waiting until one holds it. */
    fun scrollTo(text: String, substring: Boolean = false) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            if (lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text, substring)) }.isSuccess }) break
            check(System.currentTimeMillis() < end) { "no list holds $text" }
            Thread.sleep(50)
            rule.waitForIdle()
        }
        rule.waitForIdle()
    }

    /** The URL the (shadow) WebView on screen was last asked to load. */
    fun webViewUrl(): String? {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var url: String? = null
        scenario.onActivity { a -> url = find(a.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }
        return url
    }

    fun gone(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
}
