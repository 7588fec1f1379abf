/*
 * Keeps digital ID card and certificate rows in step with their photos and generated PDF files.
 * Making a card PDF first calls the photo resolver, which rereads the stored card and its student,
 * saves a valid photo on that card and its sibling cards, and returns the student's photo to the
 * generator. Each PDF path is written back only when it differs from the stored one. Certificate
 * PDFs need the PRINT_CERTIFICATES permission and are logged.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.pdf.CertificatePdfGenerator
import com.example.core.pdf.DigitalIdCardPdfGenerator
import com.example.core.util.PhotoOrientationHelper
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.CertificateEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.UserEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IcbmRepository(
    private val context: Context,
    private val db: AppDatabase
) {

    // Picks the card's own valid photo, else the student's, stores it on the card and
    // copies it to the student's other cards that have no valid photo.
    suspend fun resolveAndPersistCardPhoto(card: DigitalIdCardEntity): Pair<DigitalIdCardEntity, String?> = withContext(Dispatchers.IO) {
        // Rereads the card by auth code so that an older copy from the caller does not overwrite
        // newer stored fields. If no row is found, it falls back to the card that was passed in.
        val latestCard = db.digitalIdCardDao().getByAuthCode(card.authCode) ?: card
        // Looks up the student by id first and by student code second.
        val student = db.studentDao().getById(latestCard.studentId) ?: db.studentDao().getByCode(latestCard.studentCode)

        val fallbackCardPhoto = latestCard.photoPath?.takeIf { PhotoOrientationHelper.isValidLocalImageFile(it) }
        val studentPhoto = student?.photoPath?.takeIf { PhotoOrientationHelper.isValidLocalImageFile(it) }
        // The card's own photo wins. For example, when both the card and the student have valid
        // files, the card's path is used.
        var effectivePhotoPath = fallbackCardPhoto ?: studentPhoto
        var effectiveCard = latestCard

        if (effectivePhotoPath != null && latestCard.photoPath != effectivePhotoPath) {
            effectiveCard = latestCard.copy(photoPath = effectivePhotoPath)
            db.digitalIdCardDao().update(effectiveCard)
        }

        // Sibling cards get the photo even when the main card already had it and nothing was
        // written above.
        if (effectivePhotoPath != null && student != null) {
            val cardsList = db.digitalIdCardDao().getByStudent(student.id)
            cardsList.forEach { cardRow ->
                if (cardRow.id != effectiveCard.id && !PhotoOrientationHelper.isValidLocalImageFile(cardRow.photoPath)) {
                    db.digitalIdCardDao().update(cardRow.copy(photoPath = effectivePhotoPath))
                }
            }
        }

        // The second value is only the student's valid photo. It is null when the student or their
        // file is missing, even if the card has a photo.
        Pair(effectiveCard, studentPhoto)
    }

    suspend fun ensureCardPdfFile(card: DigitalIdCardEntity): File = withContext(Dispatchers.IO) {
        val (effectiveCard, effectiveStudentPhoto) = resolveAndPersistCardPhoto(card)
        val newFile = DigitalIdCardPdfGenerator.generatePdf(context, effectiveCard, effectiveStudentPhoto)
        // Skips the database write when the stored path already matches the new file.
        if (effectiveCard.pdfPath != newFile.absolutePath) {
            db.digitalIdCardDao().update(effectiveCard.copy(pdfPath = newFile.absolutePath))
        }
        newFile
    }

    suspend fun ensureCertificatePdfFile(actor: UserEntity, cert: CertificateEntity): ActionResult<File> {
        // A denied actor gets an error before any file is generated or any activity is logged.
        if (!AdminPermissions.hasPermission(actor, "PRINT_CERTIFICATES")) {
            return ActionResult.Error(
                "Restrição institucional: somente o Superadmin ou Administrador autorizado pode baixar ou imprimir certificados."
            )
        }
        val newFile = CertificatePdfGenerator.generatePdf(context, cert)
        if (cert.pdfPath != newFile.absolutePath) {
            db.certificateDao().update(cert.copy(pdfPath = newFile.absolutePath))
        }
        logActivity(
            actor.email,
            actor.role,
            "PDF_CERTIFICADO",
            "Certificado ${cert.authCode} gerado/baixado."
        )
        return ActionResult.Success(newFile)
    }

}
