package com.evvario.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The start: MainActivity signed out shows the welcome screen; prints its texts and saves a screenshot
 * (drawn for real with -Drobolectric.graphicsMode=NATIVE, as the README's start command sets).
 */
class StartTest : AppTest() {
    @Test
    fun startsAtWelcomeScreen() {
        launch(signedIn = false)
        waitFor("Войти с помощью")
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("First screen shows:\n  " + texts.joinToString("\n  "))
        for (t in listOf("Anixory", "Войти с помощью", "Яндекс", "ВКонтакте", "Telegram", "Google", "Почта или никнейм", "Регистрация", "Пропустить"))
            assertTrue(t, t in texts)
        // Every attached window drawn into one bitmap (compose's captureToImage waits forever here).
        runCatching {
            @Suppress("UNCHECKED_CAST")
            val views = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null).let { g ->
                g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>
            }.filter { it.isAttachedToWindow && it.width > 0 }
            val bitmap = Bitmap.createBitmap(views.maxOf { it.width }, views.maxOf { it.height }, Bitmap.Config.ARGB_8888)
            views.forEach { it.draw(Canvas(bitmap)) }
            val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }.onFailure { println("No screenshot: $it") }
    }
}
