/*
 * Starts the app's single screen: it first enables edge-to-edge drawing with transparent
 * dark-style system bars, then sets the Compose content to MainApp inside StackNotifyHost.
 */
package com.evvario.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class must finish its own creation before the window and content are configured
        // below.
        super.onCreate(savedInstanceState)
        // Edge-to-edge: приложение рисует под системными барами (status/nav bar).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        setContent {
            StackNotifyHost { MainApp() }
        }
    }
}
