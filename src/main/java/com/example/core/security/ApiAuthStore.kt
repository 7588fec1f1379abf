/*
 * Keeps, in private SharedPreferences, the API token of each staff e-mail and the login lockout
 * state of each identifier typed at sign-in. Keys are trimmed and lower-cased, so case and
 * surrounding spaces do not matter. Every failed login adds one to the identifier's count; the
 * fifth consecutive failure starts a lock of LOCK_SECONDS and clears the count, and a successful
 * login resets both. Writes use apply, so later reads see them at once.
 */
package com.example.core.security

import android.content.Context

class ApiAuthStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("icbm_api_auth", Context.MODE_PRIVATE)

    private fun key(identifier: String): String = identifier.trim().lowercase()

    fun getToken(email: String): String? = prefs.getString("token_${key(email)}", null)

    fun saveToken(email: String, token: String) {
        prefs.edit().putString("token_${key(email)}", token).apply()
    }

    fun clearToken(email: String) {
        prefs.edit().remove("token_${key(email)}").apply()
    }

    /**
     * Seconds until the identifier's lock ends, rounded up, or 0 when it is not locked.
     */
    fun getLockRemainingSeconds(identifier: String): Long {
        val remainingMs = prefs.getLong("lock_until_${key(identifier)}", 0L) - System.currentTimeMillis()
        return if (remainingMs > 0L) (remainingMs + 999L) / 1000L else 0L
    }

    /**
     * Counts one failure and returns the lock's length in seconds when this failure is the
     * MAX_FAILED_ATTEMPTS-th in a row, otherwise 0.
     */
    fun recordFailedLogin(identifier: String): Long {
        val k = key(identifier)
        val failures = prefs.getInt("failures_$k", 0) + 1
        if (failures < MAX_FAILED_ATTEMPTS) {
            prefs.edit().putInt("failures_$k", failures).apply()
            return 0L
        }
        prefs.edit()
            .remove("failures_$k")
            .putLong("lock_until_$k", System.currentTimeMillis() + LOCK_SECONDS * 1000L)
            .apply()
        return LOCK_SECONDS
    }

    fun resetLoginAttempts(identifier: String) {
        val k = key(identifier)
        prefs.edit().remove("failures_$k").remove("lock_until_$k").apply()
    }

    companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        const val LOCK_SECONDS = 300L
    }
}
