/*
 * Shows the login screen as a navigation destination and turns a submitted login string into a
 * name and email for signing in.
 */
package com.evvario.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.AppViewModel
import com.evvario.app.ui.auth.LoginScreen

class LoginScreenDestination(
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        
         LoginScreen(
                            { navController.popBackStack() },
                            { login: String ->
                                val rawName = login.substringBefore("@")
                                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                                val email = if (login.contains("@")) login else "$login@users.example"
                                viewModel.signIn(rawName, email, "Почта")
                            },
                            { viewModel.continueAsGuest() },
                        )
    }
}
