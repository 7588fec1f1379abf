/*
 * Room row recording a deleted student by code; optional fields default to empty text and
 * deletedAt to construction time.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_deletions")
data class PendingDeletionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val studentCode: String,
    val cpf: String = "",
    val studentName: String = "",
    val deletedBy: String = "",
    val deletedAt: Long = System.currentTimeMillis()
)
