/*
 * Room row for an issued digital ID card, linking a student and exam attempt to identity data,
 * validity window and file paths.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * syncStatus defaults to PENDING_CREATE, so new cards appear in the DAO's pending-sync query until
 * set to SYNCED.
 */
@Entity(tableName = "digital_id_cards")
data class DigitalIdCardEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    val attemptId: Long,
    val studentCode: String,
    val studentName: String,
    val cpf: String,
    val institutionName: String,
    val ecclesiasticalRole: String,
    val photoPath: String?,
    val authCode: String,
    val statusLabel: String,
    val approved: Boolean,
    val issuedAt: Long,
    val validUntil: Long,
    val verificationUrl: String,
    val pdfPath: String? = null,
    val syncStatus: String = "PENDING_CREATE"
)
