/*
 * Room entity mapping the certificates table: one row per issued certificate, holding student,
 * course, signer and verification details, an optional PDF path and a sync status string.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert; new rows start with syncStatus
 * PENDING_CREATE.
 */
@Entity(tableName = "certificates")
data class CertificateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    val attemptId: Long,
    val studentCode: String,
    val studentName: String,
    val maskedCpf: String,
    val courseName: String,
    val workloadHours: Int,
    val authCode: String,
    val signerName: String,
    val signerRole: String,
    val completedAt: Long,
    val issuedAt: Long,
    val verificationUrl: String,
    val pdfPath: String? = null,
    val syncStatus: String = "PENDING_CREATE"
)
