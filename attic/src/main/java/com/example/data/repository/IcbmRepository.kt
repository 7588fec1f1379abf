/*
 * Serves the database's tables as live flows and performs the one-time creation of the first two
 * accounts. Both requiresInitialSetup and completeInitialSetup treat a user count of zero as the
 * only state in which setup is allowed. completeInitialSetup normalizes and validates its inputs,
 * inserts a superadmin and a professor with hashed passwords, then records the action in the
 * activity log. Outcomes come back as ActionResult values carrying Portuguese messages for the
 * user.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.security.ApiAuthStore
import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.data.local.ActivityLogEntity
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.CourseModuleEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.SyncLogEntity
import com.example.data.local.UserEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class IcbmRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    companion object {
        /**
         * User-facing Portuguese messages for a failed save and for a failed validation.
         */
        const val SAVE_FAILURE_MSG = "N\u00e3o foi poss\u00edvel salvar seu cadastro neste momento. Suas informa\u00e7\u00f5es foram preservadas. Tente novamente."
        const val VALIDATION_SUMMARY_MSG = "N\u00e3o foi poss\u00edvel concluir sua inscri\u00e7\u00e3o. Verifique os campos destacados e corrija as informa\u00e7\u00f5es."
    }

    /**
     * Built from the injected context; clearLoginRateLimit delegates to it.
     */
    val apiAuthStore = ApiAuthStore(context)

    /**
     * usersFlow also feeds requiresInitialSetupFlow, so each change to the user table re-emits
     * whether setup is still needed.
     */
    val usersFlow: Flow<List<UserEntity>> = db.userDao().observeAll()
    // Setup is required while no user account exists yet
    val requiresInitialSetupFlow: Flow<Boolean> = usersFlow.map { it.isEmpty() }
    /**
     * Observes by the same "PROFESSOR" role string that completeInitialSetup writes for the second
     * account.
     */
    val professorFlow: Flow<UserEntity> = db.userDao().observeByRole("PROFESSOR")
    val configFlow: Flow<CourseConfigEntity> = db.courseConfigDao().observeConfig()
    val modulesFlow: Flow<List<CourseModuleEntity>> = db.courseModuleDao().observeAll()
    val studentsFlow: Flow<List<StudentEntity>> = db.studentDao().observeAll()
    val questionsFlow: Flow<List<QuestionEntity>> = db.questionDao().observeAll()
    val attemptsFlow: Flow<List<ExamAttemptEntity>> = db.examAttemptDao().observeAll()
    val cardsFlow: Flow<List<DigitalIdCardEntity>> = db.digitalIdCardDao().observeAll()
    val certificatesFlow: Flow<List<CertificateEntity>> = db.certificateDao().observeAll()
    val syncLogsFlow: Flow<List<SyncLogEntity>> = db.syncLogDao().observeAll()
    val activityLogsFlow: Flow<List<ActivityLogEntity>> = db.activityLogDao().observeRecent()

    /**
     * One-shot form of requiresInitialSetupFlow, for callers that need the answer once instead of
     * observing it.
     */
    suspend fun requiresInitialSetup(): Boolean =
        db.userDao().count() == 0

    fun clearLoginRateLimit(email: String) {
        apiAuthStore.resetLoginAttempts(email)
    }

    suspend fun completeInitialSetup(
        superEmail: String,
        superName: String,
        superPassword: String,
        profEmail: String,
        profName: String,
        profPassword: String
    ): ActionResult<UserEntity> {
        val userDao = db.userDao()
        // Once any user exists, setup is refused, so a second call after a successful run returns
        // this error instead of creating more accounts.
        if (userDao.count() > 0) {
            return ActionResult.Error("A configuração inicial já foi concluída anteriormente.")
        }

        val cleanSuperEmail = superEmail.trim().lowercase()
        val cleanProfEmail = profEmail.trim().lowercase()
        val cleanSuperName = superName.trim()
        val cleanProfName = profName.trim()

        if (!BrazilianValidators.isValidEmail(cleanSuperEmail) || !BrazilianValidators.isValidEmail(cleanProfEmail)) {
            return ActionResult.Error("Informe e-mails institucionais válidos para Superadmin e Professor.")
        }
        if (cleanSuperEmail == cleanProfEmail) {
            return ActionResult.Error("Os e-mails de Superadmin e Professor devem ser distintos.")
        }
        // Names are measured after trimming, so " Al " becomes "Al", which has a length of 2 and
        // is rejected.
        if (cleanSuperName.length < 3 || cleanProfName.length < 3) {
            return ActionResult.Error("Informe o nome completo (mín. 3 caracteres) para Superadmin e Professor.")
        }
        // Passwords are neither trimmed nor lowercased, so their length counts every character
        // exactly as entered.
        if (superPassword.length < 8 || profPassword.length < 8) {
            return ActionResult.Error("As senhas iniciais devem conter no mínimo 8 caracteres.")
        }

        val now = System.currentTimeMillis()
        // The cleaned email fills two constructor slots; both timestamps share one instant, the
        // superadmin gets full-access permissions, and the professor gets "{}".
        val superEntity = UserEntity(
            0L,
            cleanSuperEmail,
            cleanSuperEmail,
            cleanSuperName,
            "SUPERADMIN",
            PasswordHasher.hashPassword(superPassword),
            AdminPermissions.fullAccessJson(),
            false,
            false,
            now,
            now,
            "SYNCED"
        )
        // insert returns the new row id, which is used below to read the stored superadmin back.
        val superId = userDao.insert(superEntity)
        userDao.insert(
            UserEntity(
                0L,
                cleanProfEmail,
                cleanProfEmail,
                cleanProfName,
                "PROFESSOR",
                PasswordHasher.hashPassword(profPassword),
                "{}",
                false,
                false,
                now,
                now,
                "SYNCED"
            )
        )
        // If reading the row back returns null, the in-memory entity is returned with the id from
        // the insert.
        val superAdmin = userDao.getById(superId) ?: superEntity.copy(superId)
        // The setup is logged under the superadmin's email and role.
        logActivity(superAdmin.email, superAdmin.role, "CONFIGURACAO_INICIAL", "Contas iniciais de Superadmin e Professor configuradas.")
        return ActionResult.Success(superAdmin, "Contas institucionais configuradas com segurança!")
    }

}
