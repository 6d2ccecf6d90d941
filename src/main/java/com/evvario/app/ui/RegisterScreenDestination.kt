/*
 * Shows the registration screen as a navigation destination. Back pops the stack, a submitted name
 * and email sign in through the view model under a fixed label, and the switch action goes to
 * "login".
 */
package com.evvario.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvario.app.data.AppViewModel
import com.evvario.app.ui.auth.RegisterScreen

class RegisterScreenDestination(
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        
         RegisterScreen(
                            { navController.popBackStack() },
                            { name: String, email: String ->
                                viewModel.signIn(name, email, "Регистрация")
                            },
                            {
                                navController.navigate("login") {
                                    // launchSingleTop stops a second "login" entry from being
                                    // pushed when one is already on top of the back stack.
                                    launchSingleTop = true
                                }
                            },
                        )
    }
}
