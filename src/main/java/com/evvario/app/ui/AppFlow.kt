/*
 * Picks the screen tree from the session: with no session the user sees the sign-in screens, and
 * with one the main app. Each tree has its own navigation host and its own back stack. The main
 * tree collects the view model's favorites, progress and quality streams once and passes the same
 * holders to every screen that needs them. The shared loading and error boxes give those screens
 * one look for waiting and failure.
 */
package com.evvario.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.evvario.app.data.AppViewModel
import com.evvario.app.data.Session
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary

@Composable
fun AnixoryApp(viewModel: AppViewModel, session: Session?) {
    // When the session changes, recomposition swaps the whole tree. The tree that is left drops
    // out of composition, taking its navigation controller and back stack with it, so Back cannot
    // return to it.
    if (session == null) {
        AuthFlow(viewModel)
    } else {
        MainFlow(viewModel, session)
    }
}

@Composable
private fun AuthFlow(viewModel: AppViewModel) {
    // This controller is remembered only while the session is null and is separate from the main
    // tree's controller.
    val auth = rememberNavController()
    NavHost(navController = auth, startDestination = "welcome") {
        composable("welcome") { AuthScreenDestination(viewModel, auth)(this, it) }
        composable("login") { LoginScreenDestination(auth, viewModel)(this, it) }
        composable("register") { RegisterScreenDestination(auth, viewModel)(this, it) }
    }
}

@Composable
private fun MainFlow(viewModel: AppViewModel, session: Session) {
    val navController = rememberNavController()
    // The State holders themselves are passed down, not their values, so reads happen inside each
    // destination rather than here.
    val favorites = viewModel.favorites.collectAsStateWithLifecycle()
    val progress = viewModel.progress.collectAsStateWithLifecycle()
    val quality = viewModel.quality.collectAsStateWithLifecycle()

    NavHost(navController = navController, startDestination = "main") {
        composable("main") {
            MainRouteContent(session, navController, viewModel, favorites, progress, quality)(this, it)
        }
        // Inside each composable block, this is the destination's animated scope and it is the
        // back stack entry that carries the path arguments, such as id. Both are handed to the
        // destination that the builder returns.
        composable("detail/{id}") { DetailRouteContent(navController, viewModel, favorites, progress)(this, it) }
        composable("player/{id}/{ep}") { PlayerRouteContent(navController, viewModel, quality, progress)(this, it) }
        composable("kodik/{title}/{shikimori}/{animeId}") { KodikScreenRoute(navController)(this, it) }
        // Each of the seven placeholders matches one path segment, so any value containing a slash
        // must be encoded by the caller or the route will not match.
        composable("kodikplay/{link}/{title}/{translation}/{episodes}/{translationId}/{shikimori}/{animeId}") { KodikPlayerRoute(navController)(this, it) }
        composable("kodikweb/{title}/{shikimori}") { WebRoute(navController)(this, it) }
        // History and favorites read the same holders as the main route, so their lists stay in
        // step with it.
        composable("history") { MainFlowHistoryContent(progress, navController)(this, it) }
        composable("favorites") { MainFlowFavoritesContent(favorites, navController)(this, it) }
    }
}

@Composable
internal fun LoadingBox() {
    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = accent, strokeWidth = 3.dp)
    }
}

@Composable
internal fun ErrorBox(message: String, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.Center) {
        // The first padding sits outside the clip and background, leaving a 28dp margin around the
        // card. The second pads the content inside it.
        Column(
            Modifier.padding(28.dp).clip(RoundedCornerShape(18.dp)).background(card).padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(message, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text("Проверьте подключение к интернету.", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            // RoundedCornerShape(50) is a percentage, which gives a pill shape. Clickable comes
            // before the inner padding, so taps on the padded area also call onBack.
            Box(Modifier.clip(RoundedCornerShape(50)).background(accent).clickable(onClick = onBack).padding(horizontal = 22.dp, vertical = 9.dp)) {
                Text("Назад", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
