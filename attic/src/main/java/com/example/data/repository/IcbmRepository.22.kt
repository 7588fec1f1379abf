package com.example.data.repository

import android.content.Context
import com.example.core.pdf.CertificatePdfGenerator
import com.example.core.pdf.DigitalIdCardPdfGenerator
import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.StudentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every database and PDF step runs on the IO dispatcher, so callers may invoke it from the main
 * thread; reads and writes across the card and certificate DAOs are separate calls with no
 * enclosing transaction shown.
 */
class IcbmRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    // Keeps a single digital ID card (and, once approved, a single certificate) per student,
    // creating whatever is missing, and returns the records that remain.
    suspend fun ensureNonDuplicateDocumentsForStudent(
        student: StudentEntity
    ): Pair<DigitalIdCardEntity, CertificateEntity?> = withContext(Dispatchers.IO) {
        // Uses whichever attempt the DAO returns first for this student; with no attempts it is
        // null and the card and certificate fall back to id 0L.
        val latestAttempt = db.examAttemptDao().getByStudent(student.id).firstOrNull()
        // Either the student's status string or that attempt's approved flag is enough; with no
        // attempt, only the status counts.
        val isApproved = student.status == "APROVADO" || latestAttempt?.approved == true

        // Carteirinha
        val existingCards = db.digitalIdCardDao().getByStudent(student.id)
        // The label is recomputed on every call, so an existing card switches label as soon as
        // approval changes.
        val targetClassLabel = if (isApproved) "CAPELÃO — CURSO CONCLUÍDO" else "ALUNO — EM PROCESSO DE FORMAÇÃO"
        
        var cardToUse: DigitalIdCardEntity
        if (existingCards.isEmpty()) {
            // The code hashes only studentCode and enrolledAt, so a card recreated for the same
            // enrolment gets the same authenticity code and QR value.
            val authCode = "ICBM-CARD-" + PasswordHasher.sha256Short(student.studentCode + "-MAT-" + student.enrolledAt)
            val newCard = DigitalIdCardEntity(
                studentId = student.id,
                examAttemptId = latestAttempt?.id ?: 0L,
                studentCode = student.studentCode,
                fullName = student.fullName,
                cpf = student.cpf,
                institutionName = student.institutionName,
                ecclesiasticalRole = student.ecclesiasticalRole,
                photoPath = student.photoPath,
                authenticityCode = authCode,
                classLabel = targetClassLabel,
                approved = isApproved,
                enrolledAt = student.enrolledAt,
                expiresAt = student.expiresAt,
                qrCodeValue = "https://docs-verify.example/verificar.php?tipo=carteirinha&codigo=$authCode",
                publicStatus = "PENDING_CREATE"
            )
            // A PDF failure is swallowed: the card is still inserted, with a null pdfPath.
            val pdfFile = runCatching { DigitalIdCardPdfGenerator.generatePdf(context, newCard) }.getOrNull()
            val savedCard = newCard.copy(pdfPath = pdfFile?.absolutePath)
            val insertId = db.digitalIdCardDao().insert(savedCard)
            // The copy carries the id returned by insert, so the caller gets the stored row's key
            // rather than the default one.
            cardToUse = savedCard.copy(id = insertId)
        } else {
            val keep = existingCards.first()
            // Personal data, label, approval and expiry are refreshed from the student, while the
            // authenticity code, QR value, enrolment date and PDF path are kept and the PDF is not
            // regenerated.
            cardToUse = keep.copy(
                fullName = student.fullName,
                cpf = student.cpf,
                institutionName = student.institutionName,
                ecclesiasticalRole = student.ecclesiasticalRole,
                photoPath = student.photoPath ?: keep.photoPath,
                classLabel = targetClassLabel,
                approved = isApproved,
                expiresAt = student.expiresAt
            )
            // With duplicates, every card for the student is deleted and one refreshed copy is
            // reinserted with id 0L, so it gets a fresh key; for example, rows 4, 7 and 9 collapse
            // into one new row.
            if (existingCards.size > 1) {
                db.digitalIdCardDao().deleteByStudent(student.id)
                val reinserted = cardToUse.copy(id = 0L)
                val newId = db.digitalIdCardDao().insert(reinserted)
                cardToUse = cardToUse.copy(id = newId)
            } else {
                // Data-class equality skips the write when nothing changed.
                if (cardToUse != keep) {
                    db.digitalIdCardDao().update(cardToUse)
                }
            }
        }

        // Certificado
        val existingCerts = db.certificateDao().getByStudent(student.id)
        // An unapproved student never gets a new certificate; an existing one is returned
        // untouched, and duplicates are not removed on this path.
        val certToUse: CertificateEntity? = if (!isApproved) {
            existingCerts.firstOrNull() // manter histórico sem duplicar
        } else {
            if (existingCerts.isEmpty()) {
                // Falls back to a default config when none is stored.
                val settings = db.courseConfigDao().getConfig() ?: CourseConfigEntity()
                // The issue time also feeds the authenticity hash, so the certificate code depends
                // on when the attempt finished.
                val issuedAt = latestAttempt?.finishedAt ?: student.updatedAt
                val authCode = "ICBM-CERT-" + PasswordHasher.sha256Short(student.studentCode + "-CERT-" + issuedAt)

                val newCert = CertificateEntity(
                    studentId = student.id,
                    examAttemptId = latestAttempt?.id ?: 0L,
                    studentCode = student.studentCode,
                    fullName = student.fullName,
                    cpf = BrazilianValidators.maskCpfPartial(student.cpf),
                    courseName = settings.courseName,
                    workloadHours = 60, // Carga horária padrão
                    authenticityCode = authCode,
                    signerName = settings.authorizedSignerName.ifBlank { "Pr. Marcos Almeida Teixeira" },
                    signerRole = settings.authorizedSignerRole.ifBlank { "Diretoria Acadêmica - ICBM" },
                    issuedAt = issuedAt,
                    approvedAt = issuedAt,
                    qrCodeValue = "https://docs-verify.example/verificar.php?tipo=certificado&codigo=$authCode",
                    publicStatus = "PENDING_CREATE"
                )
                val pdfFile = runCatching { CertificatePdfGenerator.generatePdf(context, newCert) }.getOrNull()
                val savedCert = newCert.copy(pdfPath = pdfFile?.absolutePath)
                val insertId = db.certificateDao().insert(savedCert)
                savedCert.copy(id = insertId)
            } else {
                val keep = existingCerts.first()
                // Only the name, masked CPF, workload and signer name are refreshed; course name,
                // dates, codes and PDF path stay as first issued.
                val updatedCert = keep.copy(
                    fullName = student.fullName,
                    cpf = BrazilianValidators.maskCpfPartial(student.cpf),
                    workloadHours = 60,
                    signerName = "Pr. Marcos Almeida Teixeira"
                )
                // Duplicates are collapsed the same way as cards: delete all, reinsert one, return
                // it with its new id.
                if (existingCerts.size > 1) {
                    db.certificateDao().deleteByStudent(student.id)
                    val reinserted = updatedCert.copy(id = 0L)
                    val newId = db.certificateDao().insert(reinserted)
                    updatedCert.copy(id = newId)
                } else {
                    if (updatedCert != keep) {
                        db.certificateDao().update(updatedCert)
                    }
                    updatedCert
                }
            }
        }

        // The certificate is null only when the student is unapproved and has no stored
        // certificate.
        Pair(cardToUse, certToUse)
    }
}
