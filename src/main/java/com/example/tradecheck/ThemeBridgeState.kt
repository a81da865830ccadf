package com.example.tradecheck

/**
 * Thread-safe bridge between [ThemeJsBridge] (JavaScript thread) and Compose.
 */
internal class ThemeBridgeState {
    /**
     * Volatile so main-thread writes are seen by JavaScript-thread reads.
     */
    @Volatile
    var theme: String = "dark"

    @Volatile
    var onThemeChange: (String) -> Unit = { }
}
