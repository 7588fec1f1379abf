/*
 * Keeps one on/off flag per email in an app-private preferences file. Emails are trimmed and
 * lowercased first, so " Prof@X " and "prof@x" share one flag, and blank emails read as false and
 * are never written.
 */
package com.example.core.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists per-professor slide activation state on the device.
 */
class ProfessorSlideStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "icbm_professor_slide_prefs",
        Context.MODE_PRIVATE
    )

    private fun keyFor(email: String): String {
        val clean = email.trim().lowercase()
        return "slide_active_$clean"
    }

    fun isSlideActive(email: String): Boolean {
        val clean = email.trim().lowercase()
        if (clean.isBlank()) return false
        return prefs.getBoolean(keyFor(clean), false)
    }

    fun setSlideActive(email: String, active: Boolean) {
        val clean = email.trim().lowercase()
        if (clean.isBlank()) return
        prefs.edit().putBoolean(keyFor(clean), active).apply()
    }
}
