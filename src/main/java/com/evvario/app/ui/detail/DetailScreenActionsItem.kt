/*
 * Draws a lazy-list row with a wide pill-shaped play button and a round favorite button beside it.
 * Every input is fixed when the class is built, and invoke only reads them during composition.
 * Because loading and showSourceSheet are MutableState, a change to loading recomposes the play
 * label, and a tap writes true into showSourceSheet for whoever owns that state to react to. The
 * favorite tap passes the captured Anime to onToggleFavorite. isFavorite and progress are plain
 * values, so the heart and the label change only when a new instance is built.
 */
package com.evvario.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.data.Anime
import com.evvario.app.data.WatchProgress
import com.evvario.app.ui.theme.Accent
import com.evvario.app.ui.theme.AccentGradient
import com.evvario.app.ui.theme.Card
import com.evvario.app.ui.theme.TextPrimary

// Action row of the detail list: play/continue button and favorite toggle.
internal class DetailScreenActionsItem (
    private val onToggleFavorite: (Anime) -> Unit,
    private val current: Anime,
    private val showSourceSheet: MutableState<Boolean>,
    private val canPlay: Boolean,
    private val progress: WatchProgress?,
    private val loading: MutableState<Boolean>,
    private val isFavorite: Boolean
    ) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
      // With no keys, the lambda is created once for this position and keeps writing to the first
      // showSourceSheet object it captured.
      val openSourceSheet = remember {
        { showSourceSheet.value = true }
      }
      // weight(1f) gives this button all the width left after the 54dp favorite circle and the
      // 10dp spacer. At 54dp tall, the 50 percent corners give a 27dp radius, which makes the ends
      // round.
      Row(
          modifier = Modifier
              .weight(1f)
              .height(54.dp)
              .clip(RoundedCornerShape(percent = 50))
              .background(Brush.horizontalGradient(AccentGradient))
              .clickable(onClick = openSourceSheet),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically
      ) {
        // Episodes are still loading and nothing can be played yet.
        if (loading.value && !canPlay) {
          CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
          Spacer(Modifier.width(8.dp))
          Text("Загружаем серии…", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else {
          // This branch runs whenever canPlay is true, even if loading is still true, and also
          // whenever loading is false.
          Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
          Spacer(Modifier.width(7.dp))
          // Any non-null WatchProgress switches to the continue label, whatever it holds.
          Text(if (progress == null) "Смотреть" else "Продолжить", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
      }
      Spacer(Modifier.width(10.dp))
      // Keyed on the callback and the anime, so clickable keeps the same lambda across
      // recompositions until either one changes.
      val toggleFavorite = remember(onToggleFavorite, current) {
        { onToggleFavorite(current) }
      }
      Box(
          modifier = Modifier
              .size(54.dp)
              .clip(CircleShape)
              .background(Card)
              .clickable(onClick = toggleFavorite),
          contentAlignment = Alignment.Center
      ) {
        // A filled heart tinted Accent means favorite, and an outlined heart in TextPrimary means
        // not favorite.
        val imageVector = if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder
        val tint = if (isFavorite) Accent else TextPrimary
        // The content description is the same in both states.
        Icon(imageVector, contentDescription = "В избранное", modifier = Modifier.size(23.dp), tint = tint)
      }
    }
  }
}
