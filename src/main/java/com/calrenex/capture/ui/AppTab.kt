/*
 * Lists the app's tabs, each with a text label.
 */
package com.calrenex.capture.ui

internal enum class AppTab(val label: String) {
    CAPTURE("看舌"),
    HISTORY("记录"),
    HEALTH("健康"),
    TRENDS("趋势"),
    CONSULT("问诊"),
    SETTINGS("设置"),
    ;

    /**
     * The when is exhaustive, so a new tab will not compile until it is given an icon here.
     */
    val icon: String
        get() = when (this) {
            CAPTURE -> "◉"
            HISTORY -> "☰"
            HEALTH -> "♥"
            TRENDS -> "↗"
            CONSULT -> "✉"
            SETTINGS -> "⚙"
        }
}
