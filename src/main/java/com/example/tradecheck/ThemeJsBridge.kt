package com.example.tradecheck

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Exposes a small JS API for theme persistence from the web app.
 *
 * window.AndroidBridge.setTheme('dark'|'light')
 * window.AndroidBridge.getTheme() -> current theme
 */
internal class ThemeJsBridge(
    private val state: ThemeBridgeState
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun setTheme(theme: String) {
        // " Dark " becomes "dark"; any other value is silently dropped.
        val normalized = theme.trim().lowercase()
        if (normalized != "dark" && normalized != "light") return
        // JavaScript calls arrive off the main thread; the callback is posted so Compose state
        // changes on main.
        mainHandler.post { state.onThemeChange(normalized) }
    }

    @JavascriptInterface
    fun getTheme(): String = state.theme
}
