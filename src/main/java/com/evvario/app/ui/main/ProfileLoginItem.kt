/*
 * Renders the profile login prompt as a lazy-list entry. The caller supplies the login callback at
 * construction, then invokes the object inside an item block to emit a full-width gradient button
 * followed by a fixed 20dp gap.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvario.app.ui.components.GradientButton

class ProfileLoginItem(private val onLogin: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            // Taps go straight to the stored callback, and the button keeps no state of its own.
            GradientButton(
                text = "Войти в профиль", icon = Icons.AutoMirrored.Rounded.ExitToApp,
                onClick = onLogin, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            )
            Spacer(Modifier.height(20.dp))
    }
}
