/*
 * Keeps a student's digital ID card in the local database in step with an exam attempt. The one
 * method reads the student's cards, reuses or derives an auth code, builds the card, renders its
 * PDF and then updates, inserts or replaces rows, marking each with a sync status. The PDF is
 * rendered from the finished card before saving, so the stored path belongs to the saved data.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.pdf.DigitalIdCardPdfGenerator
import com.example.data.local.AppDatabase
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.StudentEntity
import java.io.File

/**
 * Holds no state between calls: context is used only for PDF rendering and db only for the card
 * DAO.
 */
class IcbmRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    // Builds the digital ID card for a student's exam attempt, renders its PDF and saves it,
    // reusing the student's existing card when there is exactly one.
    private suspend fun generateAndSaveDigitalIdCard(
        student: StudentEntity,
        attempt: ExamAttemptEntity
    ) {
        // 1. Fetch existing cards for this student
        val existingCards = db.digitalIdCardDao().getByStudent(student.id)

        // 2. Define status label
        val statusLabel = if (attempt.approved) "CAPELÃO — CURSO CONCLUÍDO" else "ALUNO — EM PROCESSO DE FORMAÇÃO"

        // 3. Prepare digital card details
        val existingCardToUpdate = existingCards.firstOrNull()
        // A non-blank code on the first existing card is kept, so a reissued card verifies the
        // same way. Otherwise the code is hashed from student code, attempt id and finish time,
        // then prefixed.
        val authCode = existingCardToUpdate?.authCode?.takeIf { it.isNotBlank() } 
            ?: com.example.core.security.PasswordHasher.sha256Short("${student.studentCode}-${attempt.id}-${attempt.finishedAt}").let { "ICBM-CARD-$it" }

        // The URL is built from authCode, so a reused code gives an unchanged URL.
        val verifyUrl = "https://verify.example/verificar.php?tipo=carteirinha&codigo=$authCode"

        // Create entity
        val card = DigitalIdCardEntity(
            id = existingCardToUpdate?.id ?: 0L,
            studentId = student.id,
            examAttemptId = attempt.id,
            studentCode = student.studentCode,
            fullName = student.fullName,
            cpf = student.cpf,
            institutionName = student.institutionName,
            ecclesiasticalRole = student.ecclesiasticalRole,
            photoPath = student.photoPath,
            authCode = authCode,
            statusDisplay = statusLabel,
            approved = attempt.approved,
            issuedAt = existingCardToUpdate?.issuedAt ?: attempt.finishedAt,
            expiresAt = student.expiresAt,
            verificationUrl = verifyUrl,
            syncStatus = "PENDING_UPDATE"
        )

        // 4. Generate PDF; a failure leaves the card without a PDF path
        val pdfFile: File? = try {
            DigitalIdCardPdfGenerator.generatePdf(context, card)
        } catch (e: Throwable) {
            null
        }
        // When rendering failed, pdfPath is null and the card is still saved.
        val cardWithPdf = card.copy(pdfPath = pdfFile?.absolutePath)

        // 5. Upsert locally
        if (existingCards.size <= 1) {
            if (existingCardToUpdate != null) {
                // Updates the row with the existing card's id and keeps the PENDING_UPDATE status.
                db.digitalIdCardDao().update(cardWithPdf)
            } else {
                // With no earlier card, id stays 0L and the status becomes PENDING_CREATE.
                db.digitalIdCardDao().insert(cardWithPdf.copy(syncStatus = "PENDING_CREATE"))
            }
        } else {
            // More than one card: replace them all with a single new one
            db.digitalIdCardDao().deleteByStudent(student.id)
            // Deleting first leaves one card. Its authCode and issuedAt still come from the first
            // old card.
            db.digitalIdCardDao().insert(cardWithPdf.copy(id = 0L, syncStatus = "PENDING_CREATE"))
        }
    }

}
