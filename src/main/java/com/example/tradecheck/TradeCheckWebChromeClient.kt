/*
 * Mirrors the WebView's page-load progress, reported as 0 to 100, into a Compose int state for the
 * UI.
 */
package com.example.tradecheck

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState

internal class TradeCheckWebChromeClient(
    private val progress: MutableIntState
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.intValue = newProgress
    }
}
