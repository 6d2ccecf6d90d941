/*
 * Defines white vector icons for Compose as properties on a singleton, each built by lazy on first
 * access and then cached. Each property runs PathBuilder commands and hands the resulting nodes to
 * one addPath call with a solid white fill. The 24-unit viewport matches the 24dp size, so one
 * path unit is one dp. No state is shared between icons, so access order does not matter. The
 * calendar alone sets even-odd filling, so its nested subpaths can cut holes.
 */
package com.evvario.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** White 24dp icons, each built from a single filled path. */
object AppIcons {

    // ── Player: filled transport controls ──────────────────────────────────

    val pause: ImageVector by lazy {
        ImageVector.Builder("Pause", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Two 3-unit bars span y 5 to 19 with a 4-unit gap (x 10 to 14), so the pair
                    // covers x 7 to 17 and is centred on x 12.
                    moveTo(7f, 5f); horizontalLineTo(10f); verticalLineTo(19f); horizontalLineTo(7f); close()
                    moveTo(14f, 5f); horizontalLineTo(17f); verticalLineTo(19f); horizontalLineTo(14f); close()
                }.nodes,
                fill = SolidColor(Color.White)
            )
        }.build()
    }

    /** Right-pointing triangle followed by a vertical bar. */
    val skipNext: ImageVector by lazy {
        ImageVector.Builder("SkipNext", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Triangle from (6,6) and (6,18) to its tip at (15,12), then a 2-unit bar at x
                    // 16 to 18, leaving a 1-unit gap between tip and bar.
                    moveTo(6f, 6f); lineTo(15f, 12f); lineTo(6f, 18f); close()
                    moveTo(16f, 6f); horizontalLineTo(18f); verticalLineTo(18f); horizontalLineTo(16f); close()
                }.nodes,
                fill = SolidColor(Color.White)
            )
        }.build()
    }

    val skipPrevious: ImageVector by lazy {
        ImageVector.Builder("SkipPrevious", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Mirror image of skipNext about x 12: the tip moves from 15 to 9 and the bar
                    // from x 16–18 to x 6–8.
                    moveTo(18f, 6f); lineTo(9f, 12f); lineTo(18f, 18f); close()
                    moveTo(6f, 6f); horizontalLineTo(8f); verticalLineTo(18f); horizontalLineTo(6f); close()
                }.nodes,
                fill = SolidColor(Color.White)
            )
        }.build()
    }

    // ── Filled silhouettes ─────────────────────────────────────────────────

    val grid: ImageVector by lazy {
        ImageVector.Builder("Grid", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Four 6.5-unit squares inset 4 units from each edge, with a 3-unit gutter
                    // between them (10.5 to 13.5).
                    moveTo(4f, 4f); horizontalLineTo(10.5f); verticalLineTo(10.5f); horizontalLineTo(4f); close()
                    moveTo(13.5f, 4f); horizontalLineTo(20f); verticalLineTo(10.5f); horizontalLineTo(13.5f); close()
                    moveTo(4f, 13.5f); horizontalLineTo(10.5f); verticalLineTo(20f); horizontalLineTo(4f); close()
                    moveTo(13.5f, 13.5f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(13.5f); close()
                }.nodes,
                fill = SolidColor(Color.White)
            )
        }.build()
    }

    val calendar: ImageVector by lazy {
        ImageVector.Builder("Calendar", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // calendar body
                    moveTo(4f, 4f); horizontalLineTo(20f); verticalLineTo(21f); horizontalLineTo(4f); close()
                    // inner cutout (even-odd), leaving a frame with a header band
                    moveTo(6f, 8f); horizontalLineTo(18f); verticalLineTo(19f); horizontalLineTo(6f); close()
                    // binder rings
                    moveTo(7f, 2f); horizontalLineTo(9f); verticalLineTo(6f); horizontalLineTo(7f); close()
                    moveTo(15f, 2f); horizontalLineTo(17f); verticalLineTo(6f); horizontalLineTo(15f); close()
                    // date cells
                    moveTo(8f, 10.5f); horizontalLineTo(11f); verticalLineTo(13.5f); horizontalLineTo(8f); close()
                    // Each date cell lies inside both the body and the cutout, so even-odd counts
                    // three crossings, an odd number, and the cell is filled again.
                    moveTo(13f, 10.5f); horizontalLineTo(16f); verticalLineTo(13.5f); horizontalLineTo(13f); close()
                    moveTo(8f, 15f); horizontalLineTo(11f); verticalLineTo(18f); horizontalLineTo(8f); close()
                }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(Color.White)
            )
        }.build()
    }
}
