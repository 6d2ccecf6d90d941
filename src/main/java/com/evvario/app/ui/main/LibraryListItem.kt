package com.evvario.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.evvario.app.ui.theme.TextPrimary
import com.evvario.app.ui.theme.TextSecondary

// Строка списка: постер, название и подпись (по умолчанию год и жанр); нажатие открывает тайтл.
@Composable
fun LibraryListItem(items: List<Anime>, index: Int, subtitleFor: (Anime) -> String?, onOpenAnime: (Anime) -> Unit) {
    val anime = items[index]
    Row(
        Modifier.fillMaxWidth().clickable { onOpenAnime(anime) }.padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AnimeImage(anime.posterUrl, anime.posterFallbackUrl, anime.posterRes, Modifier.size(62.dp, 88.dp).clip(RoundedCornerShape(12.dp)))
        Spacer(Modifier.size(14.dp))
        Column(Modifier.weight(1f)) {
            Text(anime.title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(subtitleFor(anime) ?: "${anime.year} • ${anime.mainGenre}", color = TextSecondary, fontSize = 12.sp)
        }
    }
}
