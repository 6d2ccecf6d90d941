/*
 * Shows a full-screen video player for one title's episodes. An ExoPlayer renders into a
 * SurfaceView hosted by AndroidView, while Compose draws a tap layer, a buffering spinner, an
 * error overlay or the control overlay, and two bottom sheets for choosing an episode or a
 * quality. The episode number and quality live in remembered state. A LaunchedEffect keyed on both
 * loads the stream, so every switch from the arrows, the grid or the quality sheet goes through
 * that one effect. Before each switch the current place is reported through onProgress, which is
 * also handed to the listener and dispose helpers. While shown, the screen forces landscape, keeps
 * the display on and hides the system bars.
 */
package com.evvario.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.evvario.app.data.Anime
import com.evvario.app.data.VideoQuality
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.components.AppIcons
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.divider
import com.evvario.app.ui.theme.textPrimary
import kotlinx.coroutines.delay

/**
 * Full-screen AniLiberty player: ExoPlayer draws into a SurfaceView, the controls are Compose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    anime: Anime,
    episode: Int,
    quality: VideoQuality,
    progress: WatchProgress?,
    onBack: () -> Unit,
    onQualityChange: (VideoQuality) -> Unit,
    onKodikOnly: () -> Unit,
    onProgress: (Int, Long, Long) -> Unit,
) {
    val context = LocalContext.current
    // The raw state holders are kept alongside the delegated vars below because the listener, the
    // dispose helper and the grid item receive the holders themselves rather than their current
    // values.
    val isPlayingState = remember { mutableStateOf(false) }
    val isBufferingState = remember { mutableStateOf(false) }
    val durationState = remember { mutableLongStateOf(0L) }
    val positionState = remember { mutableLongStateOf(0L) }
    // Seeded from the episode argument only on first composition; remember has no key, so a new
    // episode argument does not reset it, and the arrows and goToEpisode change it instead.
    val episodeNumberState = remember { mutableIntStateOf(episode) }
    val showControlsState = remember { mutableStateOf(true) }
    val showEpisodesSheetState = remember { mutableStateOf(false) }
    val showQualitySheetState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // Like episodeNumberState, this is seeded once; a later quality argument does not replace it,
    // and only the quality sheet sets it.
    val currentQualityState = remember { mutableStateOf(quality) }
    // The episode the player holds now; a reload of the same episode (new quality) keeps its place.
    val loadedEpisodeState = remember { mutableIntStateOf(0) }
    val isPlaying by isPlayingState
    val isBuffering by isBufferingState
    var duration by durationState
    var position by positionState
    var episodeNumber by episodeNumberState
    var showControls by showControlsState
    var showEpisodesSheet by showEpisodesSheetState
    var showQualitySheet by showQualitySheetState
    var errorMessage by errorMessageState
    var currentQuality by currentQualityState
    var loadedEpisode by loadedEpisodeState

    // Episodes are sorted by number, so the last one's number is the count the grid shows.
    val episodeCount = anime.episodes.lastOrNull()?.number ?: 0
    // Null when no episode has the chosen number; that yields the unavailable-episode error below
    // and leaves the quality sheet empty.
    val currentEpisode = anime.episodes.firstOrNull { it.number == episodeNumber }
    // The listener and dispose helper are created once, so these holders let them read the current
    // episode, count, duration and position instead of the values captured when they were built.
    val latestEpisode = rememberUpdatedState(episodeNumber)
    val latestEpisodeCount = rememberUpdatedState(episodeCount)
    val latestDuration = rememberUpdatedState(duration)
    val latestPosition = rememberUpdatedState(position)

    // Built once per entry into composition; the listener and both effects work on this same
    // instance.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // Remembered without keys, so it keeps the first onProgress lambda it was given; the
    // updated-state holders supply the live values.
    val listener = remember {
        PlayerScreenListener(
            isPlayingState, exoPlayer, onProgress, isBufferingState, durationState, latestEpisode,
            latestEpisodeCount, latestDuration, episodeNumberState, showControlsState, errorMessageState,
        )
    }
    // Keyed on the player, so the listener is added once. The block's last expression must be a
    // DisposableEffectResult, and the one built by PlayerScreenDisposeEffect is what runs when the
    // screen leaves composition.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        PlayerScreenDisposeEffect(onProgress, exoPlayer, listener, latestDuration, latestPosition, latestEpisode)
    }

    // Landscape, screen on and no system bars while the player is shown.
    val activity = remember(context) { context.findActivity() }
    // Keyed on Unit, so these window changes run once on entry, and the result of
    // PlayerScreenOrientationReset is the step that runs on exit. Every call goes through ?., so a
    // context with no Activity behind it skips them all.
    DisposableEffect(Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(this, decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
        PlayerScreenOrientationReset(activity)
    }

    // Restarts whenever the episode or the quality changes, cancelling any earlier run. The start
    // position is chosen as follows. A reload of the episode already loaded (a quality switch)
    // keeps exoPlayer.currentPosition. A first load of the episode in progress resumes at
    // progress.positionMs. Anything else starts at 0. Example: with progress saved for episode 3
    // at 600 000 ms, moving from episode 2 to 3 starts at 600 000, and then choosing another
    // quality on 3 keeps the player's current place.
    LaunchedEffect(episodeNumber, currentQuality) {
        errorMessage = null
        // An episode number missing from the list leaves the player untouched; the error text then
        // comes from currentEpisode being null.
        val ep = anime.episodes.firstOrNull { it.number == episodeNumber } ?: return@LaunchedEffect
        val start = when {
            loadedEpisode == ep.number -> exoPlayer.currentPosition
            progress?.episode == ep.number -> progress.positionMs
            else -> 0L
        }
        // Set before the load, so the next run of this effect for the same episode counts as a
        // reload.
        loadedEpisode = ep.number
        // Duration is zeroed until durationState is written again; meanwhile the slider is
        // disabled and the progress saves in goToEpisode and the quality sheet are skipped.
        duration = 0L
        position = start
        // The start position goes in with the media item, so playback begins there without a
        // separate seek.
        exoPlayer.setMediaItem(MediaItem.fromUri(ep.urlFor(currentQuality)), start)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    // Polls the position twice a second while playing. When isPlaying turns false, the effect
    // restarts with the new value, the loop condition fails at once, and polling stops.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            position = exoPlayer.currentPosition
            delay(500)
        }
    }

    // Saves the current episode's progress before switching to another one.
    val goToEpisode: (Int) -> Unit = { number ->
        if (duration > 0L) onProgress(episodeNumber, exoPlayer.currentPosition, duration)
        episodeNumber = number
        showControls = true
    }
    // A player error takes precedence; otherwise a title with no streams, then a missing episode,
    // produce a message. Any non-null text hides the spinner and the controls in favour of the
    // error overlay.
    val shownError = errorMessage ?: when {
        !anime.hasStreams -> "У этого тайтла нет потоков AniLiberty"
        currentEpisode == null -> "Серия $episodeNumber недоступна в AniLiberty"
        else -> null
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The surface is handed to the player once, in the factory. The view is held at 16:9 and
        // centred, so other screen shapes get black bars.
        AndroidView(
            factory = { SurfaceView(it).also { view -> exoPlayer.setVideoSurfaceView(view) } },
            modifier = Modifier.align(Alignment.Center).aspectRatio(16f / 9f),
        )
        // A full-size tap layer drawn above the video and below the overlays. Taps on empty space
        // toggle the controls, while buttons in the overlays, drawn later, get their taps first.
        // indication = null stops a ripple from covering the video.
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { showControls = !showControls },
        )
        // The spinner is hidden while an error is shown.
        if (isBuffering && shownError == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(72.dp), color = accent, strokeWidth = 3.dp)
        }

        // The error overlay replaces the controls, so it draws its own back button.
        if (shownError != null) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f))) {
                IconButton(onClick = onBack, modifier = Modifier.padding(8.dp), content = backIcon)
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(shownError, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PlayerPill("Повторить", accent) {
                            // Clearing the message removes the overlay only if the stream and
                            // episode checks in shownError also yield no text.
                            errorMessage = null
                            // Without a media item prepare() would go straight to ENDED.
                            if (currentEpisode != null) exoPlayer.prepare()
                        }
                        // A transparent background makes PlayerPill add the divider-coloured
                        // border.
                        PlayerPill("Смотреть в Kodik", Color.Transparent, onClick = onKodikOnly)
                    }
                }
            }
        } else if (showControls) {
            // The scrim has no click handler, so taps on it fall through to the tap layer and hide
            // the controls.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack, content = backIcon)
                    Column(Modifier.weight(1f)) {
                        Text(
                            anime.title,
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text("Серия $episodeNumber", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                }

                Row(
                    Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled on episode 1; goToEpisode saves the current episode's progress
                    // before switching.
                    IconButton(onClick = { goToEpisode(episodeNumber - 1) }, enabled = episodeNumber > 1, content = previousEpisodeIcon)
                    // The tap reads exoPlayer.isPlaying from the player itself rather than the
                    // isPlaying state copy.
                    Box(
                        Modifier.size(64.dp).clip(CircleShape).background(accent.copy(alpha = 0.9f))
                            .clickable { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon follows the isPlaying state, so it changes when that state is
                        // updated.
                        if (isPlaying) Icon(AppIcons.pause, "Пауза", Modifier.size(30.dp), tint = Color.White)
                        else Icon(Icons.Rounded.PlayArrow, "Воспроизвести", Modifier.size(34.dp), tint = Color.White)
                    }
                    // Enabled only below episodeCount, which is the last episode's number.
                    IconButton(onClick = { goToEpisode(episodeNumber + 1) }, enabled = episodeNumber < episodeCount, content = nextEpisodeIcon)
                }

                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // The value is clamped to 0..duration, so a position beyond the known duration
                    // stays inside the range. With duration 0 the range widens to 0..1 to stay
                    // non-empty, and the slider is disabled. Each drag step seeks the player and
                    // sets position at once instead of waiting for the 500 ms poll.
                    Slider(
                        value = position.coerceIn(0L, duration).toFloat(),
                        onValueChange = {
                            position = it.toLong()
                            exoPlayer.seekTo(it.toLong())
                        },
                        valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                        enabled = duration > 0L,
                        colors = SliderDefaults.colors(
                            thumbColor = accent,
                            activeTrackColor = accent,
                            inactiveTrackColor = Color.White.copy(alpha = 0.25f),
                        ),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Both times go through formatTime, so a zero duration shows as 0:00.
                        Text(
                            "${formatTime(position)} / ${formatTime(duration)}",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // Both pills only open their sheets; the switching happens inside the
                        // sheets.
                        PlayerPill("Серии", Color.White.copy(alpha = 0.14f)) { showEpisodesSheet = true }
                        Spacer(Modifier.width(8.dp))
                        PlayerPill(currentQuality.label, Color.White.copy(alpha = 0.14f)) { showQualitySheet = true }
                    }
                }
            }
        }
    }

    // Grid cells are indices from 0 up to episodeCount. Each cell is built by
    // PlayerScreenEpisodeItem from the state holders and then called with the grid scope and the
    // index.
    if (showEpisodesSheet) {
        ModalBottomSheet(onDismissRequest = { showEpisodesSheet = false }, containerColor = card) {
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                Text("Выбор серии", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(52.dp),
                    modifier = Modifier.heightIn(max = 360.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(episodeCount) { index ->
                        PlayerScreenEpisodeItem(
                            onProgress, episodeNumberState, durationState, positionState,
                            showEpisodesSheetState, showControlsState,
                        )(this, index)
                    }
                }
            }
        }
    }

    if (showQualitySheet) {
        ModalBottomSheet(onDismissRequest = { showQualitySheet = false }, containerColor = card) {
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                Text("Качество", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // Only qualities the current episode has are listed; with no current episode the
                // list is empty.
                VideoQuality.entries.filter { currentEpisode?.hasQuality(it) == true }.forEach { q ->
                    val selected = q == currentQuality
                    Text(
                        q.label,
                        color = if (selected) accent else textPrimary,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) accent.copy(alpha = 0.16f) else Color.Transparent)
                            .clickable {
                                // The place is saved first; the reload of the same episode resumes there.
                                if (duration > 0L) onProgress(episodeNumber, exoPlayer.currentPosition, duration)
                                // Changing currentQuality restarts the load effect, which finds
                                // loadedEpisode equal to this episode and keeps the position.
                                currentQuality = q
                                showQualitySheet = false
                                // The caller is told about the choice, but the reload is driven by
                                // currentQuality above, not by the quality argument.
                                onQualityChange(q)
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}

/** Re-enters PlayerScreen with the captured arguments on the given composer. */
internal fun recomposePlayerScreen(
    anime: Anime,
    episodeNumber: Int,
    quality: VideoQuality,
    progress: WatchProgress?,
    onDismiss: () -> Unit,
    onSelect: (VideoQuality) -> Unit,
    onRetry: () -> Unit,
    onSaveProgress: (Int, Long, Long) -> Unit,
    @Suppress("UNUSED_PARAMETER") flags: Int,
    composer: Composer,
    force: Int,
) {
    val content: @Composable () -> Unit = {
        PlayerScreen(anime, episodeNumber, quality, progress, onDismiss, onSelect, onRetry, onSaveProgress)
    }
    // A composable lambda is compiled to Function2<Composer, Int, Unit>.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, force)
}

/**
 * A rounded pill. A transparent background gets a 1 dp divider-coloured border so the pill stays
 * visible; any other background gets a transparent border.
 */
@Composable
private fun PlayerPill(text: String, background: Color, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(background)
            .border(1.dp, if (background == Color.Transparent) divider else Color.Transparent, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

// 75 000 ms gives "1:15".
private fun formatTime(ms: Long): String {
    // Minutes are not folded into hours: 3 725 000 ms is 3725 s and gives "62:05". Negative input
    // shows "0:00".
    val s = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * Follows baseContext through nested ContextWrapper layers until an Activity appears; returns null
 * when the chain ends in a context that is neither.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
