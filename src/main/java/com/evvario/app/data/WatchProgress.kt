/*
 * Position and duration in milliseconds feed the derived fraction.
 */
package com.evvario.app.data

/** Resume point for a single episode. */
data class WatchProgress(
    val animeId: Int,
    val episode: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
) {
    /**
     * 30000 of 60000 gives 0.5; a zero or negative duration gives 0; overshoot clamps to 1.
     */
    val fraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
