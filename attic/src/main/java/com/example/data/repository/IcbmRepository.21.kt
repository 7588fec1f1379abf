/*
 * Keeps one certificate per student in the local database. It builds the record, renders its PDF,
 * and then either updates the stored row or replaces all stored rows. When a certificate already
 * exists, its auth code, id and dates are reused; otherwise they come from the exam attempt. The
 * status tells whether the saved row is an update or a new creation.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.pdf.CertificatePdfGenerator
import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.StudentEntity

/**
 * The context is only handed to the PDF generator, and the database supplies the certificate DAO.
 */
class IcbmRepository(private val context: Context, private val db: AppDatabase) {

    // Builds a student's certificate record, renders its PDF and stores it, replacing any
    // certificate already on file.
    private suspend fun generateAndSaveCertificate(student: StudentEntity, attempt: ExamAttemptEntity, config: CourseConfigEntity) {
        val dao = db.certificateDao()
        val existingCerts = dao.getByStudent(student.id)
        // Only the first row returned is reused, so with duplicates the DAO's ordering decides
        // which code and dates survive.
        val existingCert = existingCerts.firstOrNull()
        
        // Se já possui um certificado salvo, reaproveitar o código de autenticação original
        val authCode = existingCert?.authCode?.takeIf { it.isNotBlank() }
            ?: ("EXMP-CERT-" + PasswordHasher.sha256Short("${student.studentCode}-CERT-${attempt.id}-${attempt.finishedAt}"))
            
        // Because the URL embeds the auth code, reusing the code keeps the public verification
        // link unchanged.
        val verificationUrl = "https://certificates.example/verificar.php?tipo=certificado&codigo=$authCode"
        
        // Blank signer fields in the config fall back to fixed defaults, so a certificate never
        // carries an empty signer.
        val safeSignerName = config.authorizedSignerName.ifBlank { "Pr. Marcos Exemplo" }
        val safeSignerRole = config.authorizedSignerRole.ifBlank { "Diretoria Acadêmica - EXMP" }
        
        val rawCert = CertificateEntity(
            id = existingCert?.id ?: 0L, // Preservar o mesmo ID do certificado já salvo
            studentId = student.id,
            attemptId = attempt.id,
            studentCode = student.studentCode,
            studentName = student.fullName,
            studentCpfPartial = BrazilianValidators.maskCpfPartial(student.cpf),
            courseName = config.courseName,
            finalScore = 60, // Pontuação fixa
            authCode = authCode,
            authorizedSignerName = safeSignerName,
            authorizedSignerRole = safeSignerRole,
            completedAt = existingCert?.completedAt ?: attempt.finishedAt, // Manter data original de conclusão
            issuedAt = existingCert?.issuedAt ?: attempt.finishedAt, // Manter carimbo original de emissão
            publicVerificationUrl = verificationUrl,
            status = "PENDING_UPDATE"
        )
        
        // Gerar arquivo PDF com a chancela original ou criada; em caso de falha, segue sem PDF.
        val pdfFile = try {
            // The PDF is rendered from the record before pdfPath is set.
            CertificatePdfGenerator.generatePdf(context, rawCert)
        } catch (e: Throwable) {
            // Any Throwable, errors included, turns into a missing PDF rather than aborting the
            // save.
            null
        }
        val updatedCert = rawCert.copy(
            pdfPath = pdfFile?.absolutePath
        )
        
        // An update happens only with exactly one stored row. With three rows, all are deleted and
        // one row is inserted with id 0, still carrying the first row's code and dates.
        if (existingCert != null && existingCerts.size <= 1) {
            // Se o aluno tiver apenas 1 certificado salvo, atualiza esse registro localmente
            db.certificateDao().update(updatedCert)
        } else {
            // Se o aluno tiver mais de um certificado salvo, apaga todos os dele
            // e insere somente este recém criado
            if (existingCert != null) {
                // With no stored rows there is nothing to delete, so the code only inserts.
                db.certificateDao().deleteByStudent(student.id)
            }
            // Salvar um NOVO certificado assumindo id=0 para o Room autoincremental criar a próxima chave
            db.certificateDao().insert(updatedCert.copy(id = 0, status = "PENDING_CREATE"))
        }
    }

}
