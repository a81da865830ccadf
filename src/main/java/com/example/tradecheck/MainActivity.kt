/*
 * Hosts one full-screen WebView that loads the home URL and keeps the app's light or dark theme in
 * step with the page. onCreate picks a startup theme from saved preferences or the system night
 * setting, styles the window and system bars, then composes TradeCheckWebView under a logo overlay
 * until the first page is ready. Theme reports from the page arrive through ThemeJsBridge, which
 * posts them to the main thread, and reach onThemeChange, which updates Compose state,
 * contentIsDark, stored prefs and, on Android 12+, the app night mode. The activity holds the
 * WebView it is handed so onSaveInstanceState can store its history for the next onCreate.
 */
package com.example.tradecheck

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.example.tradecheck.ui.theme.TradeCheckTheme

/**
 * The three fields are shared between the Compose callbacks and the window-styling methods, so
 * they outlive any single composition.
 */
class MainActivity : ComponentActivity() {

    // Live WebView, used for saving its state and setting its background color.
    private var webView: WebView? = null

    // Whether the web content is currently dark; drives the WebView background color.
    private var contentIsDark = true

    // Last applied chrome dark/light state, re-applied on configuration change.
    private var chromeIsDark = false

    /**
     * The theme is resolved before setContent so the first frame and the system bars already
     * agree. For example, a stored "Dark" becomes "dark" and startupDark is true, while with
     * nothing stored and the system in day mode startupTheme is "light".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val savedTheme = loadSavedTheme(prefs)

        val hasTheme = savedTheme != null
        val startupDark = if (hasTheme) savedTheme == "dark" else isSystemNight()
        val startupTheme = savedTheme ?: if (startupDark) "dark" else "light"

        // The app night mode is only forced when the user already has a stored theme, so a first
        // launch leaves the system setting untouched.
        if (hasTheme) {
            syncAppNightMode(prefs, savedTheme)
        }

        contentIsDark = startupTheme == "dark"

        // Styling the bars before any content is composed avoids a first frame with the wrong bar
        // colors.
        applyWindowChrome(startupDark)

        // This is null on a fresh launch, which makes TradeCheckWebView load HOME_URL instead of
        // restoring history.
        val restoredWebState = savedInstanceState?.getBundle(KEY_WEBVIEW_STATE)

        setContent {
            var theme by remember { mutableStateOf(startupTheme) }
            var isWebViewLoading by remember { mutableStateOf(true) }
            val isDarkTheme = theme == "dark"
            // Root background behind the WebView.
            val webViewBackground = if (isDarkTheme) Color.Black else Color.White
            // During the initial load, bar chrome follows the startup theme; once the page is ready it follows the theme.
            val chromeDark = if (isWebViewLoading) startupDark else isDarkTheme

            // Keyed on chromeDark, so it reruns only when the value flips. If the page reports
            // "light" during a dark startup, the bars stay dark until onFirstPageReady clears
            // isWebViewLoading.
            LaunchedEffect(chromeDark) {
                applyWindowChrome(chromeDark)
            }

            TradeCheckTheme(darkTheme = isDarkTheme, dynamicColor = false) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        // During the initial load, match the native bar color.
                        .background(
                            if (isWebViewLoading) barColorCompose(startupDark) else webViewBackground
                        )
                ) {
                    // Full-bleed WebView with insets so content is not under the bars.
                    TradeCheckWebView(
                        url = HOME_URL,
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .navigationBarsPadding()
                            .imePadding(),
                        savedState = restoredWebState,
                        themeMode = theme,
                        onThemeChange = { webTheme ->
                            contentIsDark = webTheme == "dark"
                            if (webTheme != theme) {
                                // Writing the state only when it differs avoids a needless
                                // recomposition.
                                theme = webTheme
                            }
                            val stored = prefs.getString(KEY_THEME, null)
                            if (stored != webTheme) {
                                // Prefs are written only on a real change, so repeated reports of
                                // the same theme cost no disk writes.
                                prefs.edit().putString(KEY_THEME, webTheme).apply()
                            }
                            syncAppNightMode(prefs, webTheme)
                        },
                        onFirstPageReady = {
                            isWebViewLoading = false
                        },
                        onWebViewCreated = { webView = it },
                        onWebViewReleased = { if (webView === it) webView = null }
                    )

                    // Loading overlay until the first page finishes.
                    if (isWebViewLoading) {
                        // The overlay uses startupDark rather than theme so its colors cannot flip
                        // partway through the first load.
                        LogoLoadingOverlay(isDark = startupDark)
                    }
                }
            }
        }
    }

    /**
     * Records chromeIsDark first so onConfigurationChanged can reapply the same state. It then
     * sets the bar colors directly as well as through enableEdgeToEdge, so both paths end with the
     * same color.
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
        // The property exists only from API 29. Turning enforcement off keeps the navigation bar
        // exactly the bar color instead of an added contrast scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A light appearance means dark icons, so a white bar gets black icons and a black bar
        // gets white ones.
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
        // setApplicationNightMode is only available from API 31, so older devices keep the system
        // night mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val target = if (theme == "dark") {
            UiModeManager.MODE_NIGHT_YES
        } else {
            UiModeManager.MODE_NIGHT_NO
        }
        // The default of -1 means nothing has been recorded yet, so the first call always reaches
        // the system service.
        if (prefs.getInt(KEY_APPLIED_NIGHT_MODE, -1) == target) return
        try {
            getSystemService(UiModeManager::class.java)?.setApplicationNightMode(target)
            // The mode is recorded only after the call returns, so a thrown failure leaves it
            // unrecorded and the next sync tries again.
            prefs.edit().putInt(KEY_APPLIED_NIGHT_MODE, target).apply()
        } catch (e: Throwable) {
            // Non-fatal: failures from the night-mode API are ignored.
        }
    }

    private fun isSystemNight(): Boolean {
        // uiMode packs several fields, so the night bits are masked out first. For example, 0x21 &
        // 0x30 gives 0x20, which is UI_MODE_NIGHT_YES.
        val nightMask = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMask == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Chrome is reapplied once now and once more after the decor view's queued work, so later
     * system restyling does not override the theme colors.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply chrome based on last known state.
        applyWindowChrome(chromeIsDark)
        // Second pass after the decor view's pending work runs.
        window.decorView.post {
            // The posted runnable may run after the activity is gone, so it touches the window
            // only if the activity is not destroyed.
            if (!isDestroyed) applyWindowChrome(chromeIsDark)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When no WebView is held (not yet created, or released), nothing is saved, and the next
        // onCreate loads the home URL fresh.
        webView?.let { wv ->
            val wvState = Bundle()
            wv.saveState(wvState)
            outState.putBundle(KEY_WEBVIEW_STATE, wvState)
        }
    }
}

private const val HOME_URL = "https://webapp.example/"

// SharedPreferences に保存するアプリ内テーマ
private const val PREFS_NAME = "app_prefs"
private const val KEY_THEME = "app_theme" // "dark" / "light" / null
/**
 * Holds the UiModeManager mode last applied by syncAppNightMode, which lets that method skip
 * repeated identical calls.
 */
private const val KEY_APPLIED_NIGHT_MODE = "applied_night_mode"

/**
 * Bundle key for the WebView history written in onSaveInstanceState and read back in onCreate.
 */
private const val KEY_WEBVIEW_STATE = "webview_state"

/**
 * ThemeJsBridge is exposed to page scripts under this name as window.AndroidBridge. The same name
 * is used to remove it on release.
 */
private const val BRIDGE_NAME = "AndroidBridge"

// ページ側（JS）にアプリ版である事を通知する。
// WebViewCompat.addDocumentStartJavaScript でページのスクリプトより前に設定する。
internal const val ANDROID_APP_FLAG_JS = "window.isAndroidApp = true;"

// root の "dark"/"light" クラスを読み取り、MutationObserver で class 変化を
// 監視し、WEB 側でテーマが変わった時に AndroidBridge.setTheme を呼んで
// Android 側の状態と同期する。
internal const val THEME_OBSERVER_JS = """(function () {
  try {
    var bridge = window.AndroidBridge;
    var root = document.documentElement;
    if (!bridge || !root) return;
    function readTheme() {
      var cl = root.classList;
      if (!cl) return null;
      if (cl.contains('dark')) return 'dark';
      if (cl.contains('light')) return 'light';
      return null;
    }
    function report() {
      var t = readTheme();
      if (t && t !== window.__tcLastTheme) {
        window.__tcLastTheme = t;
        bridge.setTheme(t);
      }
    }
    if (window.__tcThemeObserver && window.__tcThemeRoot === root) {
      window.__tcLastTheme = null;
      report();
      return;
    }
    if (window.__tcThemeObserver) window.__tcThemeObserver.disconnect();
    window.__tcThemeRoot = root;
    window.__tcThemeObserver = new MutationObserver(report);
    window.__tcThemeObserver.observe(root, { attributes: true, attributeFilter: ['class'] });
    window.__tcLastTheme = null;
    report();
  } catch (e) {}
})();"""

/**
 * Case is ignored, so "Light" gives "light". Any other value, such as "auto", gives null, and
 * startup then falls back to the system night setting.
 */
private fun loadSavedTheme(prefs: SharedPreferences): String? =
    prefs.getString(KEY_THEME, null)?.lowercase()?.let {
        when (it) {
            "dark", "light" -> it
            else -> null
        }
    }

/**
 * Provides ARGB colors for the window bars and the WebView background. barColorCompose must return
 * the same colors so the native and Compose layers meet without a visible seam.
 */
private fun barColor(isDark: Boolean): Int =
    if (isDark) android.graphics.Color.BLACK else android.graphics.Color.WHITE

internal fun barColorCompose(isDark: Boolean): Color =
    if (isDark) Color.Black else Color.White

@Composable
internal fun LogoLoadingOverlay(isDark: Boolean, modifier: Modifier = Modifier) {
    // Fills the whole area in the bar color so the overlay blends with the bars during loading.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(barColorCompose(isDark)),
        contentAlignment = Alignment.Center
    ) {
        // Picks the logo variant that contrasts with the overlay background.
        Image(
            painter = painterResource(
                id = if (isDark) R.drawable.splash_logo_dark else R.drawable.splash_logo
            ),
            contentDescription = null,
            modifier = Modifier.size(160.dp),
            contentScale = ContentScale.Fit
        )
    }
}

// ---------------------------------------------------------------------------
// WebView composable
// ---------------------------------------------------------------------------

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TradeCheckWebView(
    url: String,
    savedState: Bundle?,
    themeMode: String,
    onThemeChange: (String) -> Unit,
    onFirstPageReady: () -> Unit,
    onWebViewCreated: (WebView) -> Unit,
    onWebViewReleased: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // themeMode changes on each theme report, and through barColorArgb the update block repaints
    // the existing WebView.
    val isDark = themeMode == "dark"
    val barColorArgb = barColor(isDark)
    val backgroundColor = barColorCompose(isDark)

    // Holds the live WebView for BackHandler. It is cleared in onRelease so back presses never
    // reach a destroyed view.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val canGoBack = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }

    // The factory runs once and captures this remembered instance, so refreshing theme and
    // callback on every recomposition lets the bridge see the latest values without rebuilding the
    // WebView.
    val themeBridge = remember { ThemeBridgeState() }.apply {
        theme = themeMode
        this.onThemeChange = onThemeChange
    }

    // Enabled only while the page has history. Otherwise back falls through to the default
    // handling.
    BackHandler(enabled = canGoBack.value) {
        webViewRef.value?.goBack()
    }

    Box(modifier = modifier.background(backgroundColor), contentAlignment = Alignment.TopStart) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Painting the theme color before the first page draws avoids a flash of the
                    // wrong background.
                    setBackgroundColor(barColorArgb)
                    overScrollMode = WebView.OVER_SCROLL_NEVER
                    settings.apply {
                        // JavaScript must be on for the AndroidBridge interface and the injected
                        // flag script to work.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        // With multiple windows and script-opened windows off, pop-up requests get
                        // no new window.
                        setSupportMultipleWindows(false)
                        javaScriptCanOpenWindowsAutomatically = false
                        mediaPlaybackRequiresUserGesture = true
                        setGeolocationEnabled(false)
                        // File, content and mixed-content access are all closed, so only secure
                        // network content loads.
                        allowFileAccess = false
                        allowContentAccess = false
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    }

                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    // Third-party cookie acceptance is set per WebView, unlike the process-wide
                    // setAcceptCookie above.
                    cookieManager.setAcceptThirdPartyCookies(this, true)

                    // An added interface becomes visible to pages only from the next load, so it
                    // is added before loadUrl or restoreState.
                    addJavascriptInterface(ThemeJsBridge(themeBridge), BRIDGE_NAME)

                    // On WebView builds without this feature, the window.isAndroidApp flag is
                    // never injected.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                        WebViewCompat.addDocumentStartJavaScript(
                            this,
                            ANDROID_APP_FLAG_JS,
                            setOf("*")
                        )
                    }

                    // The client receives the shared isLoading and canGoBack states, plus the
                    // callback that ends the activity's overlay.
                    webViewClient = TradeCheckWebViewClient(
                        isLoading = isLoading,
                        onFirstPageReady = onFirstPageReady,
                        canGoBack = canGoBack
                    )
                    webChromeClient = TradeCheckWebChromeClient(progress)

                    // restoreState returns null when the bundle cannot be restored, and the code
                    // then loads the URL normally.
                    val restored = savedState?.let { restoreState(it) }
                    if (restored == null) loadUrl(url)

                    // Seeds back handling from any restored history before the client updates it.
                    canGoBack.value = canGoBack()
                    webViewRef.value = this
                    onWebViewCreated(this)
                }
            },
            update = { wv -> wv.setBackgroundColor(barColorArgb) },
            onRelease = { wv ->
                onWebViewReleased(wv)
                try {
                    // Detaching the bridge and stopping loading first means no page script can
                    // call into the app while the view is destroyed. Errors are swallowed so a
                    // release never crashes.
                    wv.removeJavascriptInterface(BRIDGE_NAME)
                    wv.stopLoading()
                    wv.destroy()
                } catch (_: Throwable) {
                }
                if (webViewRef.value === wv) webViewRef.value = null
            }
        )

        // Shown while isLoading is true, with progress mapped from 0 to 100 onto 0 to 1, so 45
        // draws as 0.45.
        if (isLoading.value) {
            LinearProgressIndicator(
                progress = { progress.intValue / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
            )
        }
    }
}
