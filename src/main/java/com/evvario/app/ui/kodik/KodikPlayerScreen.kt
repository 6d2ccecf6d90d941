/*
 * Shows Kodik's video player pages inside an Android WebView embedded in Compose.
 * KodikPlayerScreen keeps the picked episode as remembered state, turns the link and episode into
 * a URL through kodikUrl and hands it to KodikWebView, so an episode chip tap changes the URL and
 * reloads the page. KodikWebScreen instead chooses between a given embed link and a Kodik lookup
 * by Shikimori id, and shows a message with a back button when it has neither. Both register a
 * BackHandler, so system back goes to onBack.
 */
package com.evvario.app.ui.kodik

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvario.app.ui.components.GenreChip
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.bg
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary

/**
 * Plays one Kodik translation in a WebView, with its episodes as chips below.
 */
@Composable
fun KodikPlayerScreen(
    fileUrl: String,
    animeTitle: String,
    translationLabel: String,
    translationId: String,
    shikimoriId: String,
    episodesCount: Int,
    onEpisodeChange: (Int) -> Unit,
    onFullscreenWeb: () -> Unit,
    onBack: () -> Unit,
) {
    // Null until the user picks an episode: the link then plays as Kodik gave it.
    var episode by remember(fileUrl, translationId) { mutableStateOf<Int?>(null) }
    val url = kodikUrl(fileUrl, episode)

    // While this screen is composed, the system back press is routed to onBack instead of the
    // host's default back handling.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(bg)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    animeTitle,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank label drops the second line, so the title alone sits in the row's
                // vertical centre.
                if (translationLabel.isNotBlank()) {
                    Text(translationLabel, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            IconButton(onClick = onFullscreenWeb) { Icon(Icons.Filled.Fullscreen, "Во весь экран", tint = textSecondary) }
        }

        // Only the URL string reaches the WebView, and KodikWebView loads it again only when it
        // differs from the last one. A chip tap therefore reloads the page, while unrelated
        // recompositions do not.
        KodikWebView(url, Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black))

        Text(
            "Серии",
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 10.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips are numbered 1 to episodesCount, and a count of zero or less gives an empty
            // range and no chips. Before any pick, chip 1 is drawn as selected.
            items((1..episodesCount).toList()) { n ->
                GenreChip("$n", selected = n == (episode ?: 1)) {
                    // Local state is set first, so the URL gains the episode parameter n on the
                    // next composition; the caller is then told the same number.
                    episode = n
                    onEpisodeChange(n)
                }
            }
        }
    }
}

/**
 * Kodik's player page in a full-screen WebView: embedUrl, or the page Kodik finds by the Shikimori id.
 */
@Composable
fun KodikWebScreen(
    embedUrl: String,
    shikimoriId: String,
    animeTitle: String,
    onBack: () -> Unit,
) {
    // "0" is what the routes send for no Shikimori id.
    val sid = shikimoriId.takeIf { it.isNotBlank() && it != "0" }
    // embedUrl takes precedence even when an id is present; only its scheme is normalised, and no
    // episode is added.
    val url = when {
        embedUrl.isNotBlank() -> kodikUrl(embedUrl, null)
        sid != null -> "https://kodik.cc/find-player?shikimoriID=$sid&types=anime,anime-serial"
        else -> null
    }

    BackHandler { onBack() }

    // A black background sits behind the player, while the theme background is kept for the
    // message layout.
    Box(Modifier.fillMaxSize().background(if (url != null) Color.Black else bg)) {
        if (url != null) {
            KodikWebView(url, Modifier.fillMaxSize())
            // Declared after the WebView inside the Box, so it is drawn over the page at the
            // top-left, pushed below the status bar.
            IconButton(onClick = onBack, modifier = Modifier.statusBarsPadding().padding(6.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
            }
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(animeTitle, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text("Нет Shikimori ID — Kodik-плеер не найти", color = textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(accent)
                        .clickable(onClick = onBack).padding(horizontal = 22.dp, vertical = 10.dp),
                ) {
                    Text("Назад", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** Kodik links come as "//kodik.info/…": they take https. An episode goes in as ?episode=N. */
private fun kodikUrl(link: String, episode: Int?): String {
    // Only a protocol-relative link gains the https scheme; links with any other start pass
    // through unchanged.
    val base = if (link.startsWith("//")) "https:$link" else link
    return if (episode == null) base else base + (if ('?' in base) "&" else "?") + "episode=$episode"
}

/**
 * Wraps one platform WebView. factory builds and configures it once, update runs on each
 * recomposition with the current url, and onRelease destroys the view when it leaves the
 * composition.
 */
@Composable
private fun KodikWebView(url: String, modifier: Modifier) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Scripts and DOM storage are enabled so the loaded page can use them. With the
                // gesture requirement off, media in the page may start playing without a tap
                // inside it.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                // A plain WebViewClient makes links the page follows load inside this view instead
                // of being handed to another app.
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
            }
        },
        modifier = modifier,
        // The tag holds the last URL asked for, so recomposition does not reload the page.
        update = { view -> if (view.tag != url) { view.tag = url; view.loadUrl(url) } },
        onRelease = { it.destroy() },
    )
}
