/*
 * Builds the root of the app's UI. It gets the shared AppViewModel, collects its session flow as
 * lifecycle-aware state, and draws AnixoryApp inside a dark Material 3 colour scheme made from the
 * theme's palette values. StackNotifyHost is separate: it only paints the background behind
 * whatever content it wraps.
 */
package com.evvario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvario.app.data.AppViewModel
import com.evvario.app.ui.AnixoryApp
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary

/** The app's root: the view model's session decides between the sign-in and the main flow. */
@Composable
fun MainApp() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
    // recompositions reuse one view model rather than creating a new one.
    val viewModel: AppViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED, and each new session value
    // recomposes this function and the app content below.
    val session by viewModel.session.collectAsStateWithLifecycle()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            background = bg,
            surface = card,
            onBackground = textPrimary,
            onSurface = textPrimary,
            onSurfaceVariant = textSecondary,
        )
    ) {
        AnixoryApp(viewModel, session)
    }
}

/** Holds the app full size over the background; nothing posts notifications into it. */
@Composable
fun StackNotifyHost(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(bg)) { content() }
}
