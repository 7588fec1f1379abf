/*
 * Room row for one activity log entry; id 0 lets Room assign the key, and new rows start as
 * PENDING_CREATE, which the pending-sync query returns.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "activity_logs")
data class ActivityLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val timestamp: Long = System.currentTimeMillis(),
    val actorEmail: String,
    val actorRole: String,
    val action: String,
    val details: String,
    val syncStatus: String = "PENDING_CREATE"
)
