/*
 * Android entry activity: on creation it turns on edge-to-edge drawing, then sets Compose content
 * that renders CalreNexApp inside CalreNexTheme, so the theme wraps the whole UI.
 */
package com.calrenex.capture

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.calrenex.capture.ui.CalreNexApp
import com.calrenex.capture.ui.CalreNexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CalreNexTheme {
                CalreNexApp()
            }
        }
    }
}
