/*
 * Describes one local backup file: location, size, SHA-256 digest and integrity flag.
 */
package com.example.data.repository

data class LocalBackupSummary(
    val fileName: String,
    val filePath: String,
    val sizeBytes: Long,
    val sha256: String,
    val createdAt: Long,
    val integrityValid: Boolean
)
