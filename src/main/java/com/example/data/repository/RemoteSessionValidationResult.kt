/*
 * Sealed set of remote session check outcomes; an exhaustive when over it must handle all four
 * cases.
 */
package com.example.data.repository

sealed class RemoteSessionValidationResult {
    object Authenticated : RemoteSessionValidationResult()
    data class NeedsReauth(val message: String) : RemoteSessionValidationResult()
    object Offline : RemoteSessionValidationResult()
    data class ServerError(val message: String) : RemoteSessionValidationResult()
}
