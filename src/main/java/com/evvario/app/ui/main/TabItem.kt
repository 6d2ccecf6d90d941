/*
 * Holds the label and vector icon shown for one tab.
 */
package com.evvario.app.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(val label: String, val icon: ImageVector)
