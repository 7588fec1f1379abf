/*
 * Holds a repository outcome: Success carries data and an optional message, and Error carries a
 * message, flags and per-field errors that callers branch on.
 */
package com.example.data.repository

/**
 * Represents the result of a repository action (success or error).
 */
sealed class ActionResult<out T> {
    data class Success<T>(val data: T, val message: String = "") : ActionResult<T>()
    
    /**
     * Because it extends ActionResult<Nothing>, covariance lets one Error fit any ActionResult<T>.
     */
    data class Error(
        val message: String,
        val requiresReauth: Boolean = false,
        val fieldErrors: Map<String, String> = emptyMap(),
        val isDuplicate: Boolean = false,
        val isSystemError: Boolean = false
    ) : ActionResult<Nothing>()
}
