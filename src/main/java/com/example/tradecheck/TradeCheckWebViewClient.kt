/*
 * Turns WebView navigation callbacks into Compose state for loading and back navigation, and
 * re-runs two injected scripts at several load stages. Only http and https links stay in the
 * WebView; other schemes go to an external activity. Loading goes true on page start and false on
 * finish, and onFirstPageReady runs on every finish, so it may fire more than once.
 */
package com.example.tradecheck

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class TradeCheckWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val onFirstPageReady: () -> Unit,
    private val canGoBack: MutableState<Boolean>
) : WebViewClient() {

    /**
     * dark クラスの状態同期 JS を注入する。
     *  - 初回注入時: MutationObserver を仕掛けて以後の dark 切替を AndroidBridge に通知
     *  - 既存 observer がある場合: 現在の状態を即座にブリッジ呼び出し
     */
    private fun injectThemeObserver(view: WebView?) {
        view?.evaluateJavascript(THEME_OBSERVER_JS, null)
    }

    // 念のため JS API（二重防御）。
    // 通常は WebViewCompat.addDocumentStartJavaScript によって
    // ページのスクリプトより前に実行済みのため、ここでの呼び出しは保険。
    private fun injectAndroidAppFlag(view: WebView?) {
        view?.evaluateJavascript(ANDROID_APP_FLAG_JS, null)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Lowercasing keeps HTTP or Https links in the WebView; a null scheme takes the
        // external-intent path.
        val scheme = request.url.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") return false

        // http/https 以外のスキーム（tel:/mailto: など）は外部アプリへ渡す
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (_: ActivityNotFoundException) {
        }
        // True cancels the WebView load even when no app handled the intent, so such a link does
        // nothing.
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        injectAndroidAppFlag(view)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        // Run at commit so the scripts apply once content is visible, before onPageFinished
        // repeats them.
        injectAndroidAppFlag(view)
        injectThemeObserver(view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        onFirstPageReady()
        // A null view counts as having no history.
        canGoBack.value = view?.canGoBack() == true
        injectAndroidAppFlag(view)
        injectThemeObserver(view)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Back state follows each history update, including reloads, apart from onPageFinished.
        canGoBack.value = view.canGoBack()
        injectThemeObserver(view)
    }
}
