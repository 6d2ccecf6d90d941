/*
 * Shows the authentication choice screen as a navigation destination. Picking a provider signs in
 * through the view model with that provider's name, email and label. The login and register
 * actions push the "login" and "register" routes, and guest entry calls the view model.
 */
package com.evvario.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.AppViewModel
import com.evvario.app.data.AuthProvider
import com.evvario.app.ui.auth.AuthScreen

class AuthScreenDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        
         // The lambdas are passed by position, so swapping any of the three no-argument ones would
         // silently swap their actions.
         AuthScreen(
                            { provider: AuthProvider ->
                                viewModel.signIn(provider.displayName, provider.email, provider.label)
                            },
                            { navController.navigate("login") },
                            { navController.navigate("register") },
                            { viewModel.continueAsGuest() },
                        )
    }
}
