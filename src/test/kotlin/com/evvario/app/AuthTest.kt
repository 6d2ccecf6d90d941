/*
 * Drives the sign-in screens through the Compose test rule and AppTest's helpers, then checks the
 * greeting shown and the values stored in prefs. Most tests start with launch(false), the signedIn
 * = false form, so the welcome screen comes first. The stored-session test instead calls launch()
 * and expects the main screen at once. The pref keys user_email, user_provider, user_guest and
 * user_name are the stored results the tests read back.
 */
package com.evvario.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 4: start, welcome, provider / login / register / guest sign-in, sign-out. */
class AuthTest : AppTest() {
    // The welcome screen is taller than the test screen: scroll its buttons into view first.
    private fun tap(t: String, sub: Boolean = false) { node(t, sub).performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * Fields are found by their set-text action and picked by index in tree order, so the register
     * test relies on the name field coming before the email field.
     */
    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(s)

    @Test fun providerSignInLandsOnMainWithDemoName() {
        launch(false); tap("Google")
        waitFor("Привет, Demo User")
        // Only a provider tap happens here, so the demo name and this email are what the app fills
        // in by itself for Google.
        assertEquals("demo.google@mail.example", prefs.getString("user_email", null))
    }

    @Test fun loginWithEmailSignsInAsNamePartAndBlankCannotBeSent() {
        launch(false); tap("Почта или никнейм")
        node("Войти").assertIsNotEnabled()
        // Typing into the same field appends, so the spaces stay and the email is typed after
        // them. The stored value below shows that the spaces around the input were dropped.
        type(0, "  "); node("Войти").assertIsNotEnabled()
        type(0, "anna@mail.example "); click("Войти")
        // The greeting takes the part before @ and capitalises it: anna → Anna.
        waitFor("Привет, Anna")
        assertEquals("anna@mail.example", prefs.getString("user_email", null))
    }

    @Test fun loginWithNicknameGetsCapitalisedNameAndMadeUpEmail() {
        launch(false); tap("Почта или никнейм")
        type(0, "kirito"); click("Войти")
        waitFor("Привет, Kirito")
        assertEquals("kirito@users.example", prefs.getString("user_email", null))
    }

    @Test fun registerWithNameAndEmail() {
        launch(false); tap("Регистрация")
        // With only the name filled, the button stays disabled, so both fields are needed.
        type(0, "Мира"); node("Создать профиль").assertIsNotEnabled()
        type(1, "mira@mail.example"); click("Создать профиль")
        waitFor("Привет, Мира")
        // Checking a pair shows that both the email and the provider, stored as the label
        // Регистрация, were written.
        assertEquals("mira@mail.example" to "Регистрация", prefs.getString("user_email", null) to prefs.getString("user_provider", null))
    }

    @Test fun guestFromLoginScreen() {
        launch(false); tap("Почта или никнейм"); click("Продолжить как гость")
        waitFor("Привет, Гость")
        // The read defaults to false, so true proves the app wrote the guest flag.
        assertTrue(prefs.getBoolean("user_guest", false))
    }

    @Test fun termsDialogOpensOnWelcome() {
        // The link is only part of a longer text, so tap is called with its second flag set.
        launch(false); tap("Пользовательского соглашения", true)
        waitFor("Условия использования"); click("Понятно")
        assertTrue(gone("Условия использования"))
    }

    @Test fun storedSessionStartsAtMainAndSignOutReturnsToWelcome() {
        launch(); waitFor("Привет, Тест")
        clickIcon("Профиль"); scrollTo("Выйти из аккаунта"); click("Выйти из аккаунта")
        waitFor("Войти с помощью")
        // The read defaults to null, so a name left as an empty string would also fail this check.
        assertNull(prefs.getString("user_name", null))
    }
}
