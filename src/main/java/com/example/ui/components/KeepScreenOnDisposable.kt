/*
 * Compose disposable effect result that drops the keep-screen-on window flag when the effect
 * leaves composition.
 */
package com.example.ui.components

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears FLAG_KEEP_SCREEN_ON from the window when the effect is disposed,
 * if keeping the screen on was enabled.
 */
class KeepScreenOnDisposable(
    private val enabled: Boolean,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // With enabled false nothing is cleared, so a flag set by other code stays; a null window
        // makes dispose do nothing.
        if (enabled) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
