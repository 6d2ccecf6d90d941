/*
 * Draws a looping snowfall on a Canvas. A fixed set of flakes is built once per count from a
 * seeded random, and a frame loop keeps updating a shared elapsed-seconds state. Each redraw works
 * out every flake's position from that time alone, as fractions of the canvas wrapped into 0..1.
 */
package com.evvario.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun Snowfall(modifier: Modifier = Modifier, count: Int = 46, intensity: Float = 1f) {
    val flakes = remember(count) {
        // The fixed seed gives the same layout on every rebuild.
        val random = Random(2026)
        List(count) {
            Snowflake(
                x = random.nextFloat(),
                y = random.nextFloat(),
                radius = 1.1f + random.nextFloat() * 2.2f,
                speed = 0.012f + random.nextFloat() * 0.032f,
                sway = 0.005f + random.nextFloat() * 0.013f,
                phase = 6.283f * random.nextFloat(),
                alpha = 0.18f + random.nextFloat() * 0.42f
            )
        }
    }
    var time by remember { mutableFloatStateOf(0f) }
    // Writing time on each frame triggers a redraw of the Canvas.
    LaunchedEffect(Unit) {
        val start = System.nanoTime()
        while (true) {
            withInfiniteAnimationFrameNanos { now -> time = (now - start) / 1_000_000_000f }
        }
    }
    Canvas(modifier) {
        val safeIntensity = intensity.coerceIn(0f, 1f)
        flakes.forEach { flake ->
            val fall = (flake.y + time * flake.speed * intensity) % 1f
            // The sine swings by at most sway, at 0.6 radians per second.
            val drift = sin(time * 0.6f + flake.phase) * flake.sway
            // Wrap horizontally so flakes drifting past the left edge reappear on the right
            val x = ((flake.x + drift) % 1f).let { if (it < 0f) it + 1f else it }
            drawCircle(
                color = Color.White.copy(alpha = flake.alpha * safeIntensity),
                radius = flake.radius.dp.toPx(),
                center = Offset(size.width * x, size.height * fall)
            )
        }
    }
}

/**
 * Holds per-flake constants: x and y are start fractions of the canvas, and radius is in dp.
 */
private data class Snowflake(
    val x: Float,
    val y: Float,
    val radius: Float,
    val speed: Float,
    val sway: Float,
    val phase: Float,
    val alpha: Float
)
