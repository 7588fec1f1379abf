/*
 * Holds one row of the Room table "students": the student's registration, progress through three
 * course modules, authorization and attempt counters for the official exam, administrative block,
 * and sync state. The timestamp fields that have defaults take the current time when the object is
 * built. The module accessors map a module number to its own columns. The counting and blocking
 * checks build on those accessors, and examBlockedMessage combines them into the text shown when
 * the exam cannot be taken.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cadastro completo do aluno.
 */
@Entity(tableName = "students")
data class StudentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    // Identificação estável
    val studentCode: String,

    // Foto de perfil: caminho local (path) OU remoto (url)
    val photoPath: String? = null,
    val remotePhotoUrl: String? = null,

    // Dados pessoais
    val fullName: String,
    val cpf: String,
    val email: String,
    val phone: String,
    val birthDate: String,

    val institutionName: String,
    val ecclesiasticalRole: String,

    // Endereço
    val cep: String,
    val street: String,
    val number: String,
    val complement: String = "",
    val neighborhood: String,
    val city: String,
    val stateUf: String,

    val unlockPasswordHash: String = "",

    val lgpdAccepted: Boolean = true,
    val lgpdAcceptedAt: Long = System.currentTimeMillis(),

    val enrolledAt: Long = System.currentTimeMillis(),
    val activatedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long,

    val responsibleProfessor: String,

    // Módulo 1 — destravado por padrão
    val module1Unlocked: Boolean = true,
    val module1StartedAt: Long? = null,
    val module1StudentCompletedAt: Long? = null,
    val module1CompletedAt: Long? = null,

    // Módulo 2
    val module2Unlocked: Boolean = true,
    val module2StartedAt: Long? = null,
    val module2StudentCompletedAt: Long? = null,
    val module2CompletedAt: Long? = null,

    // Módulo 3
    val module3Unlocked: Boolean = true,
    val module3StartedAt: Long? = null,
    val module3StudentCompletedAt: Long? = null,
    val module3CompletedAt: Long? = null,

    // Prova Oficial
    val examAuthorized: Boolean = false,
    val examAuthorizedAt: Long? = null,
    val examWindowEndsAt: Long? = null,
    val retakeAuthorized: Boolean = false,

    // Regras de tentativas
    val studyCycle: Int = 1,
    val failedAttemptsInCycle: Int = 0,
    val requiresCourseRedo: Boolean = false,
    val lastExamReleasedBy: String? = null,
    val lastExamReleasedAt: Long? = null,
    val releasedAttemptNumber: Int = 0,

    val status: String = "EM_FORMACAO",

    // Bloqueio administrativo
    val isBlocked: Boolean = false,
    val previousStatusBeforeBlock: String? = null,
    val blockedAt: Long? = null,
    val blockedBy: String? = null,

    val updatedAt: Long = System.currentTimeMillis(),

    val syncStatus: String = "PENDING_CREATE"
) {
    // Only module numbers 1 to 3 map to columns; any other number yields null, the same result as
    // a module that was never started.
    fun startedAtFor(moduleId: Int): Long? = when (moduleId) {
        1 -> module1StartedAt
        2 -> module2StartedAt
        3 -> module3StartedAt
        else -> null
    }
    fun studentCompletedAtFor(moduleId: Int): Long? = when (moduleId) {
        1 -> module1StudentCompletedAt
        2 -> module2StudentCompletedAt
        3 -> module3StudentCompletedAt
        else -> null
    }
    fun completedAtFor(moduleId: Int): Long? = when (moduleId) {
        1 -> module1CompletedAt
        2 -> module2CompletedAt
        3 -> module3CompletedAt
        else -> null
    }
    // Requires both completion marks, whereas completedModulesCount accepts either one, so a
    // module can count as completed without being double-checked.
    fun isDoubleCheckedFor(moduleId: Int): Boolean =
        studentCompletedAtFor(moduleId) != null && completedAtFor(moduleId) != null

    // Um módulo conta como concluído se houver qualquer uma das duas conclusões
    fun completedModulesCount(): Int = listOf(
        module1CompletedAt != null || module1StudentCompletedAt != null,
        module2CompletedAt != null || module2StudentCompletedAt != null,
        module3CompletedAt != null || module3StudentCompletedAt != null
    ).count { it }

    // This depends on there being exactly three modules, which are hard-coded in
    // completedModulesCount.
    fun allModulesCompleted(): Boolean = completedModulesCount() == 3

    // A row counts as blocked if either the flag is set or the status text is "BLOQUEADO" in any
    // letter case.
    val isStudentBlocked: Boolean get() = isBlocked || status.equals("BLOQUEADO", ignoreCase = true)
    // The comparison is strict, so a row whose expiresAt equals now is not yet expired.
    fun isExpired(now: Long = System.currentTimeMillis()) = now > expiresAt

    // Once all three modules are completed again, this turns false even while requiresCourseRedo
    // is still true.
    val isCourseRedoPending: Boolean get() = requiresCourseRedo && !allModulesCompleted()

    fun hasFirstFailureAutoRetakeAvailable(now: Long = System.currentTimeMillis()): Boolean =
        false

    // Returns 2 when failedAttemptsInCycle is 0 or 1 and 3 otherwise; for example, two failures
    // give 3.
    fun nextProfessorReleaseOrdinal(): Int =
        if (failedAttemptsInCycle <= 1) 2 else 3

    fun needsProfessorExamRelease(now: Long = System.currentTimeMillis()): Boolean {
        // Blocked, expired or approved students never need a release, so these checks come first.
        if (isStudentBlocked || isExpired(now) || status == "APROVADO") return false
        // A pending course redo excludes a release even after all modules are finished, because
        // this checks the raw flag rather than isCourseRedoPending.
        if (!allModulesCompleted() || requiresCourseRedo) return false
        // Example: all modules completed, one failure and no authorization returns true; once
        // examAuthorized is set, it returns false.
        return failedAttemptsInCycle >= 1 && !examAuthorized
    }

    // The branches are checked in order, so a block hides the redo and release messages; an empty
    // string means no blocking message applies.
    fun examBlockedMessage(now: Long = System.currentTimeMillis()): String = when {
        isStudentBlocked -> "STATUS: ALUNO BLOQUEADO. Seu acesso ao sistema do Instituto Exemplo foi bloqueado pela administração."
        isCourseRedoPending -> "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."
        // The third-attempt text is used when failedAttemptsInCycle is 2 or more, and the generic
        // text when it is 1.
        needsProfessorExamRelease(now) ->
            if (failedAttemptsInCycle >= 2)
                "Você concluiu novamente os três módulos do curso. Para liberar a terceira tentativa da Prova Oficial, entre em contato com o professor e solicite a liberação."
            else
                "Para ter uma nova oportunidade de realizar a prova, entre em contato com o professor e solicite a liberação de uma nova tentativa."
        else -> ""
    }
}
