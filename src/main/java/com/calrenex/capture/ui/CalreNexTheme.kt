package com.calrenex.capture.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val Teal = Color(0xFF2E7569)

private val CalreNexColors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3EBE5),
    onPrimaryContainer = Color(0xFF0B3A32),
    tertiary = Color(0xFFB5642D),
    background = Color(0xFFF7F8F6),
    surface = Color.White,
    surfaceVariant = Color(0xFFE6ECEA),
    onSurfaceVariant = Color(0xFF5A6B66),
)

@Composable
fun CalreNexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CalreNexColors, content = content)
}
