/*
 * Compose disposable effect result that removes FLAG_SECURE from the window when the effect leaves
 * composition.
 */
package com.example.ui.components

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears FLAG_SECURE from the window when the effect is disposed,
 * if the secure screen was enabled.
 */
class SecureScreenDisposable(
    private val enabled: Boolean,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // When enabled is false the flag is left as it is, and a null window turns dispose into a
        // no-op.
        if (enabled) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
