package com.example.tradecheck

import android.app.UiModeManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import com.example.tradecheck.ui.theme.TradeCheckTheme

class MainActivity : ComponentActivity() {

    // Live WebView, used for saving its state and setting its background color.
    private var webView: WebView? = null

    // Whether the web content is currently dark; drives the WebView background color.
    private var contentIsDark = true

    // Last applied chrome dark/light state, re-applied on configuration change.
    private var chromeIsDark = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same file as the "app_theme" and "applied_night_mode" keys written below; private to
        // this app.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val savedTheme = loadSavedTheme(prefs)

        val hasTheme = savedTheme != null
        // A saved theme wins; with none, the startup theme follows the system night flag.
        val savedDark = if (hasTheme) savedTheme == "dark" else isSystemNight()
        // Always a concrete "dark" or "light", so Compose state never starts null.
        val nextTheme = savedTheme ?: if (savedDark) "dark" else "light"

        // With no saved theme the app night mode is left alone and keeps following the system.
        if (hasTheme) {
            syncAppNightMode(prefs, savedTheme!!)
        }

        // Set before any chrome pass so the WebView backdrop uses the content theme, not the bar
        // theme.
        contentIsDark = nextTheme == "dark"

        applyWindowChrome(savedDark)

        // Null on a fresh start; written by onSaveInstanceState under the same key.
        val restoredWebState = savedInstanceState?.getBundle("webview_state")

        setContent {
            var theme by remember { mutableStateOf(nextTheme) }
            var isWebViewLoading by remember { mutableStateOf(true) }
            val resolvedTheme = theme == "dark"
            // Root background behind the WebView.
            val webViewBackground = if (resolvedTheme) Color.Black else Color.White
            // During the initial load, bar chrome follows the startup theme; once the page is ready it follows the theme.
            val chromeDark = if (isWebViewLoading) savedDark else resolvedTheme

            // Keyed on the boolean, so bars are re-styled only when it flips, not on every
            // recomposition.
            LaunchedEffect(chromeDark) {
                applyWindowChrome(chromeDark)
            }

            TradeCheckTheme(darkTheme = resolvedTheme, dynamicColor = false) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        // During the initial load, match the native bar color.
                        .background(
                            if (isWebViewLoading) barColorCompose(savedDark) else webViewBackground
                        )
                ) {
                    // Full-bleed WebView with insets so content is not under the bars.
                    TradeCheckWebView(
                        url = "https://webapp.example/",
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .navigationBarsPadding()
                            .imePadding(),
                        savedState = restoredWebState,
                        initialTheme = theme,
                        onWebAppThemeChange = { webTheme ->
                            contentIsDark = webTheme == "dark"
                            if (webTheme != theme) {
                                theme = webTheme
                            }
                            val stored = prefs.getString("app_theme", null)
                            if (stored != webTheme) {
                                // Written only on change, so repeated reports of the same theme
                                // cost no disk write.
                                prefs.edit().putString("app_theme", webTheme).apply()
                            }
                            syncAppNightMode(prefs, webTheme)
                        },
                        onPageFinished = {
                            isWebViewLoading = false
                        },
                        onWebViewReady = { webView = it },
                        onWebViewDisposed = { if (webView === it) webView = null }
                    )

                    // Loading overlay until the first page finishes.
                    if (isWebViewLoading) {
                        // Uses the startup theme, so the overlay keeps its colors even if the page
                        // reports another theme mid-load.
                        LogoLoadingOverlay(darkTheme = savedDark)
                    }
                }
            }
        }
    }

    /**
     * Records the state first so onConfigurationChanged can re-apply exactly this look.
     */
    private fun applyWindowChrome(isDark: Boolean) {
        chromeIsDark = isDark
        val bar = barColor(isDark)
        enableEdgeToEdge(
            statusBarStyle = if (isDark) {
                SystemBarStyle.dark(bar)
            } else {
                SystemBarStyle.light(bar, android.graphics.Color.BLACK)
            },
            navigationBarStyle = if (isDark) {
                SystemBarStyle.dark(bar)
            } else {
                SystemBarStyle.light(bar, android.graphics.Color.BLACK)
            }
        )

        // Window background behind the content.
        window.setBackgroundDrawableResource(
            if (isDark) android.R.color.black else android.R.color.white
        )

        // Align both bar colors to the theme.
        window.statusBarColor = bar
        window.navigationBarColor = bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ only; turns off the system scrim so the navigation bar shows the exact
            // bar color.
            window.isNavigationBarContrastEnforced = false
        }

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = !isDark
        // Keep nav icons in sync with the bar (light bar → dark icons).
        insetsController.isAppearanceLightNavigationBars = !isDark

        // Match WebView backdrop to the content theme.
        webView?.setBackgroundColor(barColor(contentIsDark))
    }

    /**
     * On Android 12+, aligns the app's night mode with [theme], remembering the applied
     * mode in prefs so it is only set when it changes.
     */
    private fun syncAppNightMode(prefs: SharedPreferences, theme: String) {
        // setApplicationNightMode exists only from Android 12 (API 31); older versions skip
        // syncing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val target = if (theme == "dark") {
            UiModeManager.MODE_NIGHT_YES
        } else {
            UiModeManager.MODE_NIGHT_NO
        }
        // -1 means never applied; an equal stored value skips a repeated call.
        if (prefs.getInt("applied_night_mode", -1) == target) return
        try {
            getSystemService(UiModeManager::class.java)?.setApplicationNightMode(target)
            // Stored only if the call returns, so a throwing attempt is tried again next time.
            prefs.edit().putInt("applied_night_mode", target).apply()
        } catch (e: Throwable) {
            // Non-fatal: failures from the night-mode API are ignored.
        }
    }

    private fun isSystemNight(): Boolean {
        // The mask separates the night bits from the UI-mode type bits in uiMode.
        val nightMask = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMask == Configuration.UI_MODE_NIGHT_YES
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply chrome based on last known state.
        applyWindowChrome(chromeIsDark)
        // Second pass after the decor view's pending work runs.
        window.decorView.post {
            // The posted pass can run after the activity is gone, so it stops there.
            if (!isDestroyed) applyWindowChrome(chromeIsDark)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without a live WebView nothing is saved, and the next onCreate gets null.
        webView?.let { wv ->
            val wvState = Bundle()
            wv.saveState(wvState)
            outState.putBundle("webview_state", wvState)
        }
    }
}
