/*
 * Drives MainActivity through Robolectric and checks what it shows and stores: the start-up look,
 * the WebView's URL, progress and history, the JavaScript bridge, link handling, back handling,
 * recreation and configuration changes. Helpers find the WebView by walking the decor view tree
 * and reach its client, chrome client and bridge through the Robolectric shadow. WebView callbacks
 * are called by hand, because the shadow never loads a page. After each callback, settle() must
 * run before asserting, so that posted work and Compose state writes have taken effect.
 */
package com.example.tradecheck

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.WindowCompat
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** One test a job of ../shared/JOBS.md, each through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each use fetches the same "app_prefs" file that the tests seed before launch
     * and read back afterwards for "app_theme" and "applied_night_mode".
     */
    private val prefs
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already laid out and showing.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Lazy pre-order walk: each view comes before its children, depth first.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) }
        else emptySequence()

    /**
     * first() throws NoSuchElementException if the tree holds no WebView.
     */
    private fun webView(activity: MainActivity) =
        views(activity.window.decorView).filterIsInstance<WebView>().first()

    /**
     * The cast throws if the object registered as "AndroidBridge" is not a ThemeJsBridge.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge") as ThemeJsBridge

    private fun client(activity: MainActivity) = shadowOf(webView(activity)).webViewClient

    /** Runs posted work, then lets Compose apply state writes and recompose. */
    private fun settle() {
        ShadowLooper.idleMainLooper()
        // Compose sees state written outside composition only after apply notifications are sent;
        // without this, the next idle would not recompose.
        Snapshot.sendApplyNotifications()
        // Advances the looper clock by 100 ms, so that frame callbacks and delayed work posted by
        // recomposition also run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    private fun finishFirstPage(activity: MainActivity) {
        // Simulates the first page finishing, which the tests use as the switch from start-up look
        // to page look.
        client(activity).onPageFinished(webView(activity), "https://webapp.example/")
        settle()
    }

    /**
     * Minimal main-frame GET request stub; only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun centrePixel(activity: MainActivity): Int {
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out, which setup() ensures.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap.getPixel(root.width / 2, root.height / 2)
    }

    /** The progress bar's value, or null while no progress bar shows. */
    private fun shownProgress(activity: MainActivity): Float? {
        // Returns the current value of the first node, in depth-first order, that carries
        // ProgressBarRangeInfo.
        fun walk(node: SemanticsNode): Float? =
            node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current
                ?: node.children.firstNotNullOfOrNull { walk(it) }
        // The Compose host view implements RootForTest, which gives access to its semantics tree.
        val root = views(activity.window.decorView).filterIsInstance<RootForTest>().first()
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /** Asserts the bar colours and bar icons of one look. */
    private fun assertLook(activity: MainActivity, dark: Boolean) {
        // For example, dark = true expects black status and navigation bars and light icons, so
        // isAppearanceLightStatusBars is false.
        val bar = if (dark) Color.BLACK else Color.WHITE
        assertEquals(bar, activity.window.statusBarColor)
        assertEquals(bar, activity.window.navigationBarColor)
        assertEquals(!dark, WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars)
    }

    private fun webViewBackground(activity: MainActivity) = shadowOf(webView(activity)).backgroundColor

    /**
     * Reads the mode the app passed to UiModeManager.setApplicationNightMode, not the system's own
     * night flag.
     */
    private fun appliedNightMode(activity: MainActivity) =
        shadowOf(activity.getSystemService(UiModeManager::class.java)).applicationNightMode

    /**
     * Flushes leftover Compose work so it cannot run into the next test.
     */
    @After
    fun letComposeSettle() = settle()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job1_launchLoadsTheWebAppUnderTheLogoUntilTheFirstPage() {
        val activity = launch().get()
        val shadow = shadowOf(webView(activity))
        assertEquals("https://webapp.example/", shadow.lastLoadedUrl)
        assertTrue(shadow.getJavascriptInterface("AndroidBridge") is ThemeJsBridge)
        // The light startup theme shows splash_logo, a blue disc, in the middle of the screen.
        assertEquals(0xFF1E3A8A.toInt(), centrePixel(activity))

        // A chrome-client progress of 45 is expected to show as 0.45f on the bar's 0 to 1 range.
        shadow.webChromeClient.onProgressChanged(webView(activity), 45)
        settle()
        assertEquals(0.45f, shownProgress(activity))

        finishFirstPage(activity)
        // Once the first page is done, the logo no longer covers the centre.
        assertEquals(Color.WHITE, centrePixel(activity))
        assertNull(shownProgress(activity))
    }

    @Test
    fun job2_savedThemeDecidesTheStartupLookAndNightMode() {
        // The stored value is upper case, so this also checks that the saved name is matched
        // regardless of case; commit() writes it synchronously before launch.
        prefs.edit().putString("app_theme", "DARK").commit()
        val activity = launch().get()
        assertLook(activity, dark = true)
        assertEquals(Color.BLACK, webViewBackground(activity))
        assertEquals(UiModeManager.MODE_NIGHT_YES, appliedNightMode(activity))
        assertEquals(UiModeManager.MODE_NIGHT_YES, prefs.getInt("applied_night_mode", -1))
    }

    @Test
    fun job2_withoutAValidSavedThemeTheSystemNightFlagDecides() {
        // Makes the system report night mode, so that the fallback path is the one that yields the
        // dark look.
        RuntimeEnvironment.setQualifiers("+night")
        for (stored in listOf(null, "blue")) {
            // Storing null removes the key, so the loop covers both a missing theme and an unknown
            // name.
            prefs.edit().putString("app_theme", stored).commit()
            val activity = launch().get()
            assertLook(activity, dark = true)
            assertEquals(Color.BLACK, webViewBackground(activity))
            assertFalse(prefs.contains("applied_night_mode"))
        }
    }

    @Test
    fun job3_pageThemeSwitchesTheAppAndTheBarsFollowAfterTheFirstPage() {
        val activity = launch().get()
        val bridge = bridge(activity)
        // An unknown name changes nothing: the background stays white and nothing is saved.
        bridge.setTheme("blue")
        settle()
        assertEquals(Color.WHITE, webViewBackground(activity))
        assertFalse(prefs.contains("app_theme"))

        // Padding and capitals are accepted: the value is saved trimmed and in lower case as
        // "dark".
        bridge.setTheme(" Dark ")
        settle()
        assertEquals(Color.BLACK, webViewBackground(activity))
        assertEquals("dark", prefs.getString("app_theme", null))
        assertEquals(UiModeManager.MODE_NIGHT_YES, appliedNightMode(activity))
        assertEquals("dark", bridge.getTheme())
        // Until the first page finishes, the bars keep the startup look.
        assertLook(activity, dark = false)

        finishFirstPage(activity)
        assertLook(activity, dark = true)
    }

    @Test
    fun job4_webLinksStayAndOtherSchemesGoToAnotherApp() {
        val activity = launch().get()
        val client = client(activity)
        // false means the WebView keeps the https navigation itself, and no intent is fired.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://webapp.example/a")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("tel:123")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("tel:123"), started.data)

        // From here on, startActivity throws when no activity resolves the intent; the mailto link
        // must still be reported as handled, with nothing started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("mailto:a@example.com")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun job5_backGoesBackInTheWebViewWhileItHasHistory() {
        val activity = launch().get()
        val webView = webView(activity)
        shadowOf(webView).pushEntryToHistory("https://webapp.example/")
        shadowOf(webView).pushEntryToHistory("https://webapp.example/a")
        // Reports the navigation so that the activity knows the WebView can go back.
        client(activity).doUpdateVisitedHistory(webView, "https://webapp.example/a", false)
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // A new activity has no history, so back falls through and finishes it.
        val fresh = launch().get()
        fresh.onBackPressedDispatcher.onBackPressed()
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun job6_appFlagIsSetOnPageStartAndTheThemeObserverOnFinish() {
        val activity = launch().get()
        val webView = webView(activity)
        client(activity).onPageStarted(webView, "https://webapp.example/", null)
        // The flag must be injected on page start, before page scripts run, and the observer only
        // once the page has finished.
        assertEquals("window.isAndroidApp = true;", shadowOf(webView).lastEvaluatedJavascript)
        client(activity).onPageFinished(webView, "https://webapp.example/")
        assertEquals(THEME_OBSERVER_JS, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun job7_recreationRestoresTheWebViewHistory() {
        val controller = launch()
        val before = webView(controller.get())
        shadowOf(before).pushEntryToHistory("https://webapp.example/")
        shadowOf(before).pushEntryToHistory("https://webapp.example/a")
        // recreate() destroys this activity and builds a new one from its saved state bundle.
        controller.recreate()
        settle()
        val after = webView(controller.get())
        assertTrue(after !== before)
        // Both history entries survive, and the last one is what the new WebView shows.
        assertEquals(2, after.copyBackForwardList().size)
        // Restored, not loaded fresh from the home URL.
        assertEquals("https://webapp.example/a", shadowOf(after).lastLoadedUrl)

        // With no history there is nothing to restore, and the home URL loads fresh.
        val empty = launch().recreate()
        settle()
        assertEquals("https://webapp.example/", shadowOf(webView(empty.get())).lastLoadedUrl)
    }

    @Test
    fun job8_configurationChangeReappliesTheLastChrome() {
        val controller = launch()
        val activity = controller.get()
        RuntimeEnvironment.setQualifiers("+night")
        // The change is delivered to the running activity, so it is not recreated (assertSame
        // checks this).
        controller.configurationChange(Configuration(activity.resources.configuration))
        settle()
        assertSame(activity, controller.get())
        // The bars keep the last applied light look instead of following the new system night
        // flag.
        assertLook(activity, dark = false)
    }
}
