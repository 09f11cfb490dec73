/*
 * Routes back presses in order: first the page's handleAndroidBack script, then the WebView
 * history, then the activity's default back handling.
 */
package com.obrotia.app

import androidx.activity.OnBackPressedCallback

class MainBackCallback(
    private val activity: MainActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.web.evaluateJavascript(
            "window.handleAndroidBack?.() === true"
        ) { result ->
            if (result == "true") {
                return@evaluateJavascript
            }

            if (activity.web.canGoBack()) {
                activity.web.goBack()
                return@evaluateJavascript
            }

            // Disabling first keeps the dispatcher from calling this callback again and looping;
            // it is re-enabled for the next press.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }
}
