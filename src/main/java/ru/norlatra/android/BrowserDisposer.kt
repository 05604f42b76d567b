/*
 * Disposes the shared checkout WebView when its Compose effect ends: stops loading, detaches the
 * chrome client and destroys it.
 */
package ru.norlatra.android

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BrowserDisposer(private val browser: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        browser.value?.let { view ->
            view.stopLoading()
            view.webChromeClient = null
            view.destroy()
        }
        // The state is cleared even when it already held null.
        browser.value = null
    }
}
