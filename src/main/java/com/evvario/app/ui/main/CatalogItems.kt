/*
 * Draws single cells of the catalog grid: a first-page spinner, a no-results message and the card
 * for one title. Each reads only its arguments and holds no state; what a card tap does is left to
 * the caller through onClick.
 */
package com.evvario.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvario.app.data.Anime
import com.evvario.app.ui.components.AnimeImage
import com.evvario.app.ui.components.EmptyState
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textTertiary

// First-page spinner, shown while the grid has no titles yet.
@Composable
internal fun CatalogLoadingItem() {
    // A fixed 200dp box centres the 28dp spinner regardless of how wide the cell is.
    Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = accent, strokeWidth = 2.dp)
    }
}

/**
 * No actionLabel or onAction is passed here, unlike the error state on the home screen.
 */
@Composable
internal fun CatalogEmptyItem() {
    EmptyState(
        icon = Icons.Rounded.SearchOff,
        title = "Ничего не найдено",
        subtitle = "Попробуйте другой жанр или измените запрос.",
    )
}

// One grid cell: poster, title in up to two lines, year and rating.
@Composable
internal fun AnimeGridItem(anime: Anime, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the rounded 14dp corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        // The poster is held at a width-to-height ratio of 0.7, so a 100dp-wide cell gets an image
        // about 100/0.7 ≈ 143dp tall.
        AnimeImage(
            anime.posterUrl, anime.posterFallbackUrl, anime.posterRes,
            Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(14.dp)),
        )
        Spacer(Modifier.height(8.dp))
        Text(anime.title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A year of zero or less is hidden, but the weighted Spacer still takes the free
            // width, so the rating stays at the right edge.
            if (anime.year > 0) Text(anime.year.toString(), color = textTertiary, fontSize = 11.sp, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            // Ratings of zero or less are hidden. The format uses the default locale, so 8.46
            // shows as ★ 8.5, or as ★ 8,5 with a comma separator.
            if (anime.rating > 0) Text("★ %.1f".format(anime.rating), color = accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
