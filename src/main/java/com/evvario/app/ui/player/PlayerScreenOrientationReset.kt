/*
 * Undoes the player screen's window setup on disposal: the orientation goes back to unspecified,
 * the keep-screen-on flag is cleared and the system bars are shown again. With a null activity,
 * every step does nothing.
 */
package com.evvario.app.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class PlayerScreenOrientationReset(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(this, decorView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
