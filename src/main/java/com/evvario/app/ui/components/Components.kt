/*
 * Shared building blocks for the app's screens: the logo, network images with a fallback chain,
 * pill-shaped buttons, section headers, stat cards, empty states, filter chips and a search field.
 * Most of them hold no state. Content, flags and callbacks come from the caller, and colours come
 * from the theme values. Only the logo's pulse and an image's fallback switch are remembered
 * locally. Disabled buttons share one look, 45% opacity with clickable turned off, and
 * RoundedCornerShape(50) means 50% corners, which gives the pills fully round ends.
 */
package com.evvario.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evvario.app.R
import com.evvario.app.data.AuthProvider
import com.evvario.app.ui.theme.AccentGradient
import com.evvario.app.ui.theme.accent
import com.evvario.app.ui.theme.card
import com.evvario.app.ui.theme.divider
import com.evvario.app.ui.theme.textPrimary
import com.evvario.app.ui.theme.textSecondary
import com.evvario.app.ui.theme.textTertiary

/** The app's logo; when animated it pulses gently. */
@Composable
fun AniLogo(modifier: Modifier = Modifier, animated: Boolean = false) {
    // The transition runs even when animated is false, but then the target equals the start value,
    // so the scale stays at 1. When animated is true, the scale goes from 1 to 1.06 over 1400 ms
    // and back again, without end.
    val pulse by rememberInfiniteTransition(label = "logo").animateFloat(
        initialValue = 1f,
        targetValue = if (animated) 1.06f else 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "logoPulse",
    )
    // scale is a graphics-layer transform, so the pulse never changes the layout size the logo
    // takes.
    Image(painterResource(R.drawable.anixory_logo), contentDescription = "Anixory", modifier = modifier.scale(pulse))
}

/** A title's image: url, then fallbackUrl, with the bundled placeholder while loading or on failure. */
@Composable
fun AnimeImage(
    url: String?,
    fallbackUrl: String?,
    @DrawableRes placeholder: Int,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // One painter serves as the placeholder while loading, the error image and the image shown for
    // a null model.
    val local = painterResource(placeholder)
    // Keyed on url, so a new url resets the switch. A null or blank url starts on fallbackUrl at
    // once.
    var useFallback by remember(url) { mutableStateOf(url.isNullOrBlank()) }
    // Coil shows the bundled drawable while a request runs and when a request fails. onError
    // switches to fallbackUrl only once, and only if fallbackUrl is non-blank. So if url fails,
    // fallbackUrl is tried. If that fails too, useFallback is already true and the drawable stays.
    AsyncImage(
        if (useFallback) fallbackUrl else url, contentDescription, modifier,
        placeholder = local, error = local, fallback = local, contentScale = ContentScale.Crop,
        onError = { if (!useFallback && !fallbackUrl.isNullOrBlank()) useFallback = true },
    )
}

/** Full-width pill for signing in with a provider. */
@Composable
fun SocialButton(provider: AuthProvider, isLoading: Boolean, isEnabled: Boolean, onClick: () -> Unit) {
    // While loading, the button keeps full opacity even when disabled, so the spinner is not
    // dimmed. Taps are gated by isEnabled alone, not by isLoading.
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(50)).background(card)
            .alpha(if (isEnabled || isLoading) 1f else 0.45f)
            .clickable(enabled = isEnabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the provider label; the two are never shown together.
        if (isLoading) CircularProgressIndicator(Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
        else Text(provider.label, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun IconPillButton(text: String, enabled: Boolean, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the pill. alpha comes before clickable, so the ripple is dimmed along with the rest.
    Row(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(50)).background(accent)
            .alpha(if (enabled) 1f else 0.45f).clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sets white as LocalContentColor, so an Icon passed without its own tint draws white to
        // match the label.
        CompositionLocalProvider(LocalContentColor provides Color.White) { icon() }
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun OutlinedPillButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The border uses the same shape as the clip, so the outline follows the round ends. The
    // caller's modifier comes first, so its width or padding applies outside the pill.
    Box(
        modifier.height(50.dp).clip(RoundedCornerShape(50)).border(BorderStroke(1.dp, divider), RoundedCornerShape(50))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun GradientButton(text: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // AccentGradient spreads left to right across the button's full width. This button has no
    // enabled state.
    Row(
        modifier.height(52.dp).clip(RoundedCornerShape(50)).background(Brush.horizontalGradient(AccentGradient))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier = modifier, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Has no width of its own. It wraps its text unless the caller's modifier sets a width or a
 * weight.
 */
@Composable
fun StatCard(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(card).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textTertiary, fontSize = 11.sp)
    }
}

@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
        // The action pill appears only when both the label and the callback are given. Either one
        // alone draws nothing.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(14.dp))
            Box(Modifier.clip(RoundedCornerShape(50)).background(accent).clickable(onClick = onAction).padding(horizontal = 22.dp, vertical = 9.dp)) {
                Text(actionLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** A filter chip: filled with the accent when selected, a dark card when not. */
@Composable
fun GenreChip(name: String, selected: Boolean, onClick: () -> Unit) {
    // Padding follows clickable, so the whole chip, padding included, responds to taps.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) accent else card)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(name, color = if (selected) Color.White else textSecondary, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
    }
}

@Composable
fun SearchField(query: String, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(card).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, contentDescription = null, tint = textTertiary, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f)) {
            // The hint sits beneath the text field in the same Box and shows only while the query
            // is empty, so the first character typed removes it.
            if (query.isEmpty()) Text("Название аниме", color = textTertiary, fontSize = 14.sp)
            // Stateless: typed text appears only when the caller feeds onChange's value back in as
            // query.
            BasicTextField(
                query, onChange, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = textPrimary, fontSize = 14.sp), cursorBrush = SolidColor(accent),
            )
        }
        // The clear icon shows only when there is text. It sends an empty string through the same
        // onChange path as typing, which also brings the hint back.
        if (query.isNotEmpty()) {
            Icon(Icons.Rounded.Close, contentDescription = "Очистить", tint = textTertiary,
                modifier = Modifier.size(20.dp).clickable { onChange("") })
        }
    }
}
