/*
 * Renders the sign-in and registration forms on one shared layout. Each screen keeps its own field
 * text in remembered state and routes the system back press to its onBack. Each screen passes
 * trimmed input out through callbacks instead of acting on it. AuthForm draws the back arrow,
 * title and subtitle, then places the screen's fields and buttons below them. AuthField gives
 * every input the same single-line, themed outlined look. The main button stays disabled until the
 * required fields hold non-blank text.
 */
package com.evvario.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvario.app.ui.components.IconPillButton
import com.evvario.app.ui.components.OutlinedPillButton
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.divider
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary
import com.evvario.app.ui.theme.textTertiary

/** Sign-in with an email or a nickname; the trimmed login is handed on. */
@Composable
fun LoginScreen(onBack: () -> Unit, onLogin: (String) -> Unit, onSkip: () -> Unit) {
    // The text lives only as long as this composition. Plain remember, unlike rememberSaveable,
    // does not bring it back after the activity is recreated.
    var login by remember { mutableStateOf("") }
    // Catches the system back press while this screen is composed, so it goes to onBack instead of
    // to the default back handling.
    BackHandler { onBack() }
    AuthForm("Вход", "Введите почту или никнейм", onBack) {
        AuthField(login, { login = it }, "Почта или никнейм")
        Spacer(Modifier.height(20.dp))
        // enabled uses isNotBlank, so input made only of spaces keeps the button off. trim then
        // strips the edges, so "  user " is passed on as "user".
        IconPillButton(
            text = "Войти",
            enabled = login.isNotBlank(),
            icon = { Icon(Icons.Outlined.Email, contentDescription = null) },
            onClick = { onLogin(login.trim()) },
        )
        Spacer(Modifier.height(14.dp))
        // Guest entry needs no input, so this button has no enabled flag and always responds.
        OutlinedPillButton("Продолжить как гость", Modifier.fillMaxWidth(), onClick = onSkip)
    }
}

/** Registration with a name and an email; both must be filled. */
@Composable
fun RegisterScreen(onBack: () -> Unit, onRegister: (name: String, email: String) -> Unit, onLogin: () -> Unit) {
    // Name and email are separate states, and each field writes only its own.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    BackHandler { onBack() }
    AuthForm("Регистрация", "Создайте профиль, чтобы сохранять избранное", onBack) {
        AuthField(name, { name = it }, "Имя")
        Spacer(Modifier.height(12.dp))
        AuthField(email, { email = it }, "Почта")
        Spacer(Modifier.height(20.dp))
        // Both values are trimmed separately. The email is only checked for non-blank text, not
        // for format.
        IconPillButton(
            text = "Создать профиль",
            enabled = name.isNotBlank() && email.isNotBlank(),
            icon = { Icon(Icons.Outlined.Person, contentDescription = null) },
            onClick = { onRegister(name.trim(), email.trim()) },
        )
        Spacer(Modifier.height(18.dp))
        // Padding follows clickable in the chain, so the 4dp above and below the link is part of
        // its touch area.
        Text(
            "Уже есть профиль? Войти",
            color = textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onLogin).padding(vertical = 4.dp),
        )
    }
}

/**
 * Shared shell for both screens. Background is applied before the system-bar paddings, so the
 * colour fills behind the status and navigation bars while the content stays clear of them.
 */
@Composable
private fun AuthForm(title: String, subtitle: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // align(Start) overrides the column's centring for the back arrow only.
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = textPrimary)
        }
        Spacer(Modifier.height(24.dp))
        Text(title, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))
        // The caller's fields and buttons are placed here, centred like the title, below a 28dp
        // gap.
        content()
    }
}

/**
 * Stateless: the caller owns value and must write it back in onChange, or typed characters never
 * appear.
 */
@Composable
private fun AuthField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedBorderColor = accent,
            unfocusedBorderColor = divider,
            focusedLabelColor = accent,
            unfocusedLabelColor = textTertiary,
            focusedContainerColor = card,
            unfocusedContainerColor = card,
        ),
    )
}
