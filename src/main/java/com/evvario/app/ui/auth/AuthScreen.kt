/*
 * Builds the sign-in screen: a tinted glow drawn behind a scrollable column holding a logo, one
 * button per AuthProvider entry, an email-or-nickname button, a registration link, a skip button
 * and a legal notice. The only local state is which provider is loading and whether the legal
 * dialog is open. A provider tap marks that provider as loading, which disables the provider
 * buttons and the email button. It then waits, clears the mark and only afterwards calls
 * onProvider. Tapping the legal text opens a dialog, and either of the dialog's actions closes it.
 */
package com.evvario.app.ui.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.data.AuthProvider
import com.evvario.app.ui.components.AniLogo
import com.evvario.app.ui.components.IconPillButton
import com.evvario.app.ui.components.OutlinedPillButton
import com.evvario.app.ui.components.SocialButton
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary
import com.evvario.app.ui.theme.textTertiary

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(
    onProvider: (AuthProvider) -> Unit,
    onEmail: () -> Unit,
    onRegister: () -> Unit,
    onSkip: () -> Unit
) {
    // Null means no provider sign-in is in progress. While it holds a provider, that button shows
    // loading and every provider button plus the email button is disabled, so a second tap cannot
    // start a parallel coroutine.
    var loadingProvider by remember { mutableStateOf<AuthProvider?>(null) }
    // Set true only by tapping the legal notice and false by either dialog action; the dialog is
    // composed only while it is true.
    var showLegal by remember { mutableStateOf(false) }
    // This scope is tied to the composable, so if the screen leaves composition during the delay
    // the coroutine is cancelled and onProvider is never called for that tap.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        // soft radial accent glow in the upper part of the screen
        Canvas(Modifier.fillMaxWidth().height(520.dp)) {
            // The centre is horizontally centred and at 34% of the canvas height; on the 520 dp
            // canvas that is about 177 dp from the top.
            val center = Offset(size.width / 2f, size.height * .34f)

            // The gradient radius and the circle radius are the same 85% of the width, so the
            // colour reaches full transparency exactly at the circle edge. On a 400 dp wide screen
            // both are 340 dp, which is more than half the width, so the glow reaches past both
            // sides of the canvas.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent.copy(.16f), Color.Transparent),
                    center = center,
                    radius = size.width * .85f
                ),
                radius = size.width * .85f,
                center = center
            )
        }

        // verticalScroll is applied before the inset and side paddings, so that padding sits
        // inside the scrolling content and moves with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(42.dp))

            AniLogo(Modifier.size(116.dp), animated = true)

            Spacer(Modifier.height(6.dp))

            Text(
                "Anixory",
                color = textPrimary,
                fontSize = 34.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = .5.sp
            )

            Spacer(Modifier.height(46.dp))

            Text(
                "Войти с помощью",
                color = textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(Modifier.height(18.dp))

            // Buttons follow the declaration order of AuthProvider.entries, each with a 10 dp gap
            // after it, so a new enum constant adds a button without changes here.
            AuthProvider.entries.forEach {
                SocialButton(
                    provider = it,
                    isLoading = loadingProvider == it,
                    isEnabled = loadingProvider == null,
                    onClick = {
                        // show the loading state briefly before handing the provider on
                        scope.launch {
                            loadingProvider = it
                            delay(650)
                            // Loading is cleared before onProvider runs, so the buttons are
                            // enabled again whatever the callback does. The pause has the same
                            // length for every provider.
                            loadingProvider = null
                            onProvider(it)
                        }
                    }
                )
                Spacer(Modifier.height(10.dp))
            }

            Spacer(Modifier.height(18.dp))

            // Uses the same enabled rule as the provider buttons, so email sign-in is blocked only
            // during the provider loading pause; onEmail is passed through unchanged.
            IconPillButton(
                text = "Почта или никнейм",
                enabled = loadingProvider == null,
                icon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                onClick = onEmail
            )

            Spacer(Modifier.height(22.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("Нет профиля? ", color = textSecondary, fontSize = 14.sp)
                // Only this word is clickable. Padding comes after clickable, so the extra 4 dp
                // above and below enlarge the touch area.
                Text(
                    "Регистрация",
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(onClick = onRegister)
                        .padding(vertical = 4.dp)
                )
            }

            Spacer(Modifier.height(22.dp))

            // Unlike the sign-in buttons, skip and the registration link do not check
            // loadingProvider, so they stay usable during the loading pause.
            OutlinedPillButton("Пропустить", Modifier.fillMaxWidth(), onClick = onSkip)

            Spacer(Modifier.height(30.dp))

            // The notice is a single clickable Text, and its underlines are only styling. Tapping
            // anywhere in it, not just the underlined phrases, opens the same dialog. The bottom
            // padding is inside the clickable area.
            Text(
                buildAnnotatedString {
                    append("Регистрируясь или продолжая использовать приложение,\nвы принимаете условия ")
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                        append("Пользовательского соглашения")
                    }
                    append("\nи подтверждаете, что ознакомлены с ")
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                        append("Политикой\nконфиденциальности")
                    }
                    append(".")
                },
                color = textTertiary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showLegal = true }
                    .padding(bottom = 20.dp)
            )
        }
    }

    // Composed after the Box and outside it. Both an outside tap or back press and the confirm
    // button only reset showLegal.
    if (showLegal) {
        AlertDialog(
            onDismissRequest = { showLegal = false },
            confirmButton = {
                TextButton(onClick = { showLegal = false }) { Text("Понятно") }
            },
            title = { Text("Условия использования", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Anixory — нейтральное приложение-каталог. Перед использованием убедитесь, что источники, которые вы добавляете, разрешены для просмотра в вашей стране. Используйте частный режим, если не хотите сохранять историю.",
                    color = textSecondary
                )
            },
            containerColor = card,
            titleContentColor = textPrimary,
            textContentColor = textSecondary
        )
    }
}
