/*
 * Sets a student's unlock password in the local database, and also offers a helper that turns a
 * failed local save into a user-facing Portuguese message. The password is trimmed and checked for
 * length, then the student is looked up by trimmed code and refused if blocked. The hashed
 * password is written with a pending-update status, and the change is then logged.
 */
package com.example.data.repository

import com.example.core.security.PasswordHasher
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity

class IcbmRepository(private val db: AppDatabase) {
    /**
     * Matches keywords in the lowercased exception message, in order, so a message containing both
     * "full" and "locked" gets the storage text; a null exception or message falls through to the
     * generic text.
     */
    private fun buildSpecificLocalSaveErrorMessage(ex: Exception?): String {
        val msg = ex?.message?.lowercase() ?: ""
        return when {
            msg.contains("full") || msg.contains("no space") -> 
                "O aparelho do professor está sem espaço de armazenamento livre para gravar o cadastro. Avise o professor e tente novamente."
            msg.contains("locked") || msg.contains("busy") -> 
                "O banco de dados do aparelho estava ocupado com outro cadastro simultâneo. Seus dados foram preservados; clique em SALVAR CADASTRO novamente."
            msg.contains("constraint") -> 
                "Conflito ao validar dados únicos no banco de dados. Confira seu CPF e e-mail ou utilize 'Esqueci meu código'."
            else -> 
                "Não foi possível salvar seu cadastro neste momento. Suas informações foram preservadas. Tente novamente."
        }
    }
    suspend fun setStudentUnlockPassword(studentCode: String, rawPassword: String): ActionResult<StudentEntity> {
        // The length check uses the trimmed value, so "  abc12  " counts as 5 characters and is
        // rejected.
        if (rawPassword.trim().length < 6) return ActionResult.Error("A senha de desbloqueio deve conter no mínimo 6 caracteres.")
        val student = db.studentDao().getByCode(studentCode.trim()) ?: return ActionResult.Error("Aluno não encontrado.")
        // All rejections return before any write, so nothing is updated or logged for them.
        if (student.isStudentBlocked()) return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Acesso suspenso pela administração do ICBM.")

        // Store only the hash and mark the record for the next sync
        val updatedStudent = student.copy(
            studentPassword = PasswordHasher.hashPassword(rawPassword.trim()),
            syncStatus = "PENDING_UPDATE",
            dirtyTimestamp = System.currentTimeMillis()
        )
        db.studentDao().update(updatedStudent)
        logActivity(student.studentCode, "PORTAL", "SENHA_DESBLOQUEIO_ATUALIZADA", "Senha individual de desbloqueio cadastrada/atualizada com hash PBKDF2 para ${student.studentCode}.")
        // The returned entity carries the hash, never the raw password.
        return ActionResult.Success(updatedStudent, "Senha cadastrada com sucesso! Agora você pode acessar o Portal do Aluno.")
    }

}
