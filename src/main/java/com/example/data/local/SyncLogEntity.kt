/*
 * Room row recording one synchronization run with the remote server: when it ran, in which
 * direction, how many records went out and came back, how many duplicates the server reported,
 * and the outcome with its message. SyncLog names the outcome values.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sincronizacoes")
data class SyncLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val timestamp: Long = System.currentTimeMillis(),
    val direction: String,
    val sentCount: Int = 0,
    val receivedCount: Int = 0,
    val duplicatesDetected: Int = 0,
    val status: String,
    val message: String
)

/**
 * Values of SyncLogEntity.status.
 */
object SyncLog {
    const val STATUS_SUCCESS = "SUCCESS"
    const val STATUS_PARTIAL = "PARTIAL"
    const val STATUS_FAILED = "FAILED"
}
