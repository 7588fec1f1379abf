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
import com.example.core.pdf.CertificatePdfGenerator
import com.example.core.pdf.DigitalIdCardPdfGenerator
import com.example.core.security.ApiAuthStore
import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.core.util.PhotoOrientationHelper
import com.example.data.local.ActivityLogEntity
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.CourseModuleEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.ModuleStudyDurations
import com.example.data.local.PendingDeletionEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.SyncLogEntity
import com.example.data.local.UserEntity
import java.io.File
import java.security.SecureRandom
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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

        /**
         * Validates all student-registration inputs.
         */
        fun validateRegistrationFields(
            input: StudentRegistrationInput,
            requirePhoto: Boolean = false
        ): Map<String, String> {
            // A linked map keeps insertion order, so messages come back in form order, from photo
            // first to lgpdAccepted last. Each key is written at most once, so a field never
            // carries two messages.
            val errors = linkedMapOf<String, String>()

            // When a photo is required, a null path fails just as a missing file does. In both
            // branches a file of 100 bytes or less counts as unusable.
            if (requirePhoto) {
                val photoFile = input.photoPath?.let(::File)
                if (photoFile == null || !photoFile.exists() || photoFile.length() <= 100L) {
                    errors["photo"] = "Envie uma foto nítida para concluir o cadastro."
                }
            } else if (!input.photoPath.isNullOrBlank()) {
                val photoFile = File(input.photoPath)
                if (!photoFile.exists() || photoFile.length() <= 100L) {
                    errors["photo"] = "A foto selecionada está indisponível. Tire ou selecione outra imagem nítida."
                }
            }

            if (!BrazilianValidators.isValidFullName(input.fullName)) {
                errors["fullName"] = "Informe seu nome completo."
            }
            if (!BrazilianValidators.isValidCpf(input.cpf)) {
                errors["cpf"] = "Digite um CPF válido."
            }
            if (!BrazilianValidators.isValidEmail(input.email)) {
                errors["email"] = "Informe um endereço de e-mail válido."
            }
            if (!BrazilianValidators.isValidPhone(input.phone)) {
                errors["phone"] = "Confira o número informado."
            }
            if (!BrazilianValidators.isValidBirthDate(input.birthDate)) {
                errors["birthDate"] = "Informe uma data válida."
            }

            // Text fields are trimmed before the empty and length checks, so a field of only
            // spaces counts as empty. The first matching branch of each when wins, so an empty
            // field never also gets a length message.
            val institution = input.institutionName.trim()
            when {
                institution.isEmpty() -> errors["institutionName"] = "Este campo precisa ser preenchido."
                institution.length > 200 ->
                    errors["institutionName"] = "O nome da instituição excede o limite de 200 caracteres."
            }

            val ecclesiasticalRole = input.ecclesiasticalRole.trim()
            when {
                ecclesiasticalRole.isEmpty() -> errors["ecclesiasticalRole"] = "Este campo precisa ser preenchido."
                ecclesiasticalRole.length > 120 ->
                    errors["ecclesiasticalRole"] = "O cargo eclesiástico excede o limite de 120 caracteres."
            }

            val cep = input.cep.trim()
            when {
                cep.isEmpty() -> errors["cep"] = "Este campo precisa ser preenchido."
                !BrazilianValidators.isValidCep(cep) -> errors["cep"] = "Informe um CEP válido com 8 dígitos."
            }

            val street = input.street.trim()
            when {
                street.isEmpty() -> errors["street"] = "Este campo precisa ser preenchido."
                street.length > 200 ->
                    errors["street"] = "O logradouro excede o limite de 200 caracteres."
            }

            val number = input.number.trim()
            when {
                number.isEmpty() -> errors["number"] = "Este campo precisa ser preenchido."
                number.length > 30 ->
                    errors["number"] = "O número excede o limite de 30 caracteres."
            }

            // The complement is optional: a blank value passes, and only text over the limit is
            // rejected.
            if (input.complement.trim().length > 120) {
                errors["complement"] = "O complemento excede o limite de 120 caracteres."
            }

            val neighborhood = input.neighborhood.trim()
            when {
                neighborhood.isEmpty() -> errors["neighborhood"] = "Este campo precisa ser preenchido."
                neighborhood.length > 120 ->
                    errors["neighborhood"] = "O bairro excede o limite de 120 caracteres."
            }

            val city = input.city.trim()
            when {
                city.isEmpty() -> errors["city"] = "Este campo precisa ser preenchido."
                city.length > 120 ->
                    errors["city"] = "A cidade excede o limite de 120 caracteres."
            }

            if (!BrazilianValidators.isValidUf(input.stateUf)) {
                errors["stateUf"] = "Selecione um estado (UF) válido."
            }

            // The password is trimmed only for these checks; for example, " abc12 " trims to five
            // characters and gets the minimum-length message.
            val password = input.unlockPassword.trim()
            when {
                password.isEmpty() -> errors["unlockPassword"] = "Este campo precisa ser preenchido."
                password.length < 6 -> errors["unlockPassword"] = "A senha precisa ter pelo menos 6 caracteres."
                password.length > 128 -> errors["unlockPassword"] = "A senha excede o limite permitido."
            }

            if (!input.lgpdAccepted) {
                errors["lgpdAccepted"] = "É obrigatório aceitar o termo LGPD para concluir o cadastro."
            }

            return errors
        }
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
     * account: the primary professor (first created), the account getPrimaryProfessor gives the
     * block and reset.
     */
    val professorFlow: Flow<UserEntity?> = db.userDao().observeAll().map { users -> users.filter { it.role == "PROFESSOR" }.minByOrNull { it.createdAt } }
    val configFlow: Flow<CourseConfigEntity?> = db.courseConfigDao().observeConfig()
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

    /*
     * Handles sign-in and self-service password change against the local user table, returning
     * ActionResult values that carry Portuguese user messages. authenticate trims the identifier,
     * checks ApiAuthStore for an active lock, looks the user up by email or login, rejects blocked
     * accounts, then verifies the password hash, recording failures or resetting attempts in
     * ApiAuthStore. changeOwnPassword validates all inputs before touching the database, re-verifies
     * the current password, stores a new hash marked for sync, and clears failed attempts. Notable
     * outcomes are passed to logActivity.
     */
    // --- AUTHENTICATION & USERS ---
    suspend fun authenticate(email: String, password: String): ActionResult<UserEntity> {
        val loginOrEmail = email.trim()
        if (loginOrEmail.isEmpty() || password.isEmpty()) {
            return ActionResult.Error("Informe o login/e-mail de acesso e a senha.")
        }

        // The lock check runs before any lookup, so a locked identifier returns early without
        // another recorded failure.
        val lockRemaining = apiAuthStore.getLockRemainingSeconds(loginOrEmail)
        if (lockRemaining > 0L) {
            return ActionResult.Error(
                "Muitas tentativas de login falharam. Aguarde ${lockRemaining}s antes de tentar novamente."
            )
        }

        val user = db.userDao().getByEmailOrLogin(loginOrEmail)
        if (user == null) {
            // Unknown identifiers also count toward the lock and get the same message as a wrong
            // password; a positive return means this failure started a lock.
            val lockedSeconds = apiAuthStore.recordFailedLogin(loginOrEmail)
            return if (lockedSeconds > 0L) {
                logActivity(loginOrEmail, "AUTH", "LOGIN_BLOQUEIO_TEMPORARIO", "Bloqueio temporário após 5 falhas consecutivas.")
                ActionResult.Error("Muitas tentativas de login falharam. Aguarde ${lockedSeconds}s antes de tentar novamente.")
            } else {
                ActionResult.Error("Credenciais inválidas. Verifique seu login e senha.")
            }
        }

        // A blocked account is rejected before password verification and is not counted as a
        // failed attempt.
        if (user.isBlocked) {
            logActivity(loginOrEmail, user.role, "LOGIN_BLOQUEADO", "Tentativa de login em conta bloqueada.")
            return ActionResult.Error("Acesso bloqueado pelo administrador. Entre em contato com a administração do ICBM.")
        }

        if (!PasswordHasher.verifyPassword(password, user.passwordHash)) {
            val lockedSeconds = apiAuthStore.recordFailedLogin(loginOrEmail)
            logActivity(loginOrEmail, user.role, "LOGIN_FALHA", "Senha incorreta informada.")
            return if (lockedSeconds > 0L) {
                val now = "Bloqueio temporário de segurança acionado (${lockedSeconds}s)."
                logActivity(loginOrEmail, user.role, "LOGIN_BLOQUEIO_TEMPORARIO", now)
                ActionResult.Error("Muitas tentativas de login falharam. Aguarde ${lockedSeconds}s antes de tentar novamente.")
            } else {
                ActionResult.Error("Credenciais inválidas. Verifique seu login e senha.")
            }
        }

        // Attempts are reset under the trimmed identifier as typed, while the log entry uses the
        // stored email.
        apiAuthStore.resetLoginAttempts(loginOrEmail)
        logActivity(user.email, user.role, "LOGIN_SUCESSO", "Acesso autenticado no sistema.")
        return ActionResult.Success(user)
    }

    // Own-password change; the current password must be verified first.
    suspend fun changeOwnPassword(
        userId: Long,
        email: String,
        currentPass: String,
        newPass: String,
        confirmPass: String = newPass
    ): ActionResult<UserEntity> {
        if (currentPass.isEmpty()) {
            return ActionResult.Error("Informe sua senha atual.")
        }
        // Checks run in a fixed order: length, confirmation, then difference from the current
        // password. For example, "abc1234" (7 chars) fails here even if the confirmation matches.
        if (newPass.length < 8) {
            return ActionResult.Error("A nova senha deve conter pelo menos 8 caracteres.")
        }
        if (newPass != confirmPass) {
            return ActionResult.Error("A confirmação da senha não confere com a nova senha.")
        }
        if (newPass == currentPass) {
            return ActionResult.Error("A nova senha deve ser diferente da senha atual.")
        }

        // Falls back to the email lookup when no row has this id.
        val user = db.userDao().getById(userId) ?: db.userDao().getByEmail(email) ?: return ActionResult.Error("Usuário não encontrado.")
        if (!PasswordHasher.verifyPassword(currentPass, user.passwordHash)) {
            return ActionResult.Error("Senha atual incorreta.")
        }

        // PENDING_UPDATE marks the row for a later sync; a pending forced change is done.
        val updated = user.copy(
            passwordHash = PasswordHasher.hashPassword(newPass),
            mustChangePassword = false,
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        db.userDao().update(updated)
        // Reset uses the stored email, which may differ from the key authenticate used for a login
        // name.
        apiAuthStore.resetLoginAttempts(user.email)
        // Re-reads the row so the result reflects what was stored, else returns the in-memory
        // copy.
        val persisted = db.userDao().getById(updated.id) ?: updated
        logActivity(persisted.email, persisted.role, "ALTERAR_SENHA", "Usuário atualizou sua senha de acesso.")
        return ActionResult.Success(persisted, "Senha alterada e salva com segurança!")
    }

    /*
     * Creates or updates a staff account keyed by normalized e-mail, and reports every rejection as an
     * ActionResult.Error rather than throwing. saveStaffUser checks in a fixed order: the actor's
     * permission, then the input format, the role whitelist and the role ceiling for non-superadmins.
     * It then branches on whether the e-mail already exists. Each successful write goes through the
     * user DAO, marks the row for sync and is followed by an activity log entry.
     */
    /**
     * Gerencia a criação ou atualização de um usuário da equipe.
     * Valida a permissão de Superadmin/Administrador.
     */
    suspend fun saveStaffUser(
        actor: UserEntity,
        email: String,
        fullName: String,
        role: String,
        password: String,
        permissionsMap: Map<String, Boolean> = emptyMap()
    ): ActionResult<UserEntity> {
        // A superadmin passes whatever its stored permissions are; any other actor needs the
        // MANAGE_PROFESSOR permission.
        if (actor.role != "SUPERADMIN" && !AdminPermissions.hasPermission(actor, "MANAGE_PROFESSOR")) {
            return ActionResult.Error("Permissão negada: você não tem acesso para gerenciar usuários.")
        }

        val normalizedEmail = email.trim().lowercase()
        val normalizedName = fullName.trim()
        val normalizedRole = role.trim().uppercase()

        if (!BrazilianValidators.isValidEmail(normalizedEmail) || normalizedName.length < 3) {
            return ActionResult.Error("Informe um e-mail válido e nome completo (mín. 3 caracteres).")
        }

        val validRoles = listOf("SUPERADMIN", "ADMINISTRADOR", "PROFESSOR", "INTERCESSOR")
        if (normalizedRole !in validRoles) {
            return ActionResult.Error("Perfil de usuário inválido.")
        }

        // This runs before the database lookup, so non-superadmins are limited to PROFESSOR or
        // INTERCESSOR targets for both creation and update.
        if (actor.role != "SUPERADMIN" && normalizedRole !in listOf("PROFESSOR", "INTERCESSOR")) {
            return ActionResult.Error("Apenas o Superadmin pode criar ou editar contas de Superadmin ou Administrador.")
        }

        val dao = db.userDao()
        val existingUser = dao.getByEmail(normalizedEmail)
        val now = System.currentTimeMillis()

        // Permissions are rebuilt from the target role on every save: SUPERADMIN always gets full
        // access, ADMINISTRADOR gets the supplied map, and other roles get an empty JSON object,
        // so their permissionsMap is ignored.
        val resolvedPermsJson = when (normalizedRole) {
            "SUPERADMIN" -> AdminPermissions.fullAccessJson()
            "ADMINISTRADOR" -> AdminPermissions.serializeMap(permissionsMap)
            else -> "{}"
        }

        if (existingUser == null) {
            // Progressão de Criação: exige senha inicial
            if (password.length < 8) {
                return ActionResult.Error("Defina uma senha inicial com pelo menos 8 caracteres.")
            }

            // A new account's login is its e-mail, and the returned copy takes the id that insert
            // gives back.
            val created = UserEntity(
                email = normalizedEmail,
                login = normalizedEmail,
                name = normalizedName,
                role = normalizedRole,
                passwordHash = PasswordHasher.hashPassword(password),
                permissionsJson = resolvedPermsJson,
                mustChangePassword = false,
                createdAt = now,
                updatedAt = now,
                syncStatus = "PENDING_CREATE"
            )

            val id = dao.insert(created)
            logActivity(actor.email, actor.role, "USUARIO_CRIADO", "Novo usuário $normalizedEmail ($normalizedRole) cadastrado.")
            return ActionResult.Success(created.copy(id = id), "Usuário $normalizedName cadastrado com sucesso.")
        } else {
            // Progressão de Atualização
            if (actor.role != "SUPERADMIN" && existingUser.role !in listOf("PROFESSOR", "INTERCESSOR")) {
                return ActionResult.Error("Administradores não podem modificar contas de Superadmin ou outros Administradores.")
            }

            // Changing one's own role is refused even for a superadmin. The self-permission check
            // below does exempt superadmins.
            if (existingUser.email.equals(actor.email, ignoreCase = true) && normalizedRole != existingUser.role) {
                return ActionResult.Error("Não é permitido alterar o próprio perfil de acesso.")
            }

            if (existingUser.email.equals(actor.email, ignoreCase = true) && (resolvedPermsJson != existingUser.permissionsJson) && actor.role != "SUPERADMIN") {
                return ActionResult.Error("Não é permitido alterar suas próprias permissões.")
            }

            // An empty password on update keeps the current hash and mustChangePassword flag. Any
            // other value must reach 8 characters and clears that flag.
            if (password.isNotEmpty() && password.length < 8) {
                return ActionResult.Error("A nova senha deve conter pelo menos 8 caracteres.")
            }

            val updated = existingUser.copy(
                name = normalizedName,
                role = normalizedRole,
                login = existingUser.login ?: normalizedEmail,
                passwordHash = if (password.isEmpty()) existingUser.passwordHash else PasswordHasher.hashPassword(password),
                permissionsJson = resolvedPermsJson,
                mustChangePassword = if (password.isEmpty()) existingUser.mustChangePassword else false,
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )

            dao.update(updated)
            // The log entry is written only after dao.update returns, so a failed update never
            // logs.
            logActivity(actor.email, actor.role, "USUARIO_ATUALIZADO", "Usuário $normalizedEmail ($normalizedRole) atualizado.")
            return ActionResult.Success(updated, "Usuário $normalizedName atualizado com sucesso.")
        }
    }

    /*
     * Applies administrator account actions to user rows in the local database: blocking, unblocking
     * and password resets. Each action checks the actor's role and permission first, loads the target
     * by email and applies role limits. It then saves a copied entity marked PENDING_UPDATE, updates
     * the auth store and logs the action. Any failed check returns ActionResult.Error early, so
     * nothing is written or logged. toggleProfessorBlocked only resolves the primary professor and
     * hands off to toggleUserBlocked.
     */
    // --- Account Management (Block/Unblock & Reset Password) ---

    suspend fun toggleUserBlocked(actor: UserEntity, targetEmail: String, block: Boolean): ActionResult<Unit> {
        // SUPERADMIN skips the permission check and every target role limit, except the rule that
        // Superadmin accounts cannot be blocked.
        val isSuperadmin = actor.role == "SUPERADMIN"
        
        if (!isSuperadmin && !AdminPermissions.hasPermission(actor, "MANAGE_PROFESSOR")) {
            return ActionResult.Error("Permissão negada para bloquear ou desbloquear usuários.")
        }

        val cleanTarget = targetEmail.trim().lowercase()
        if (cleanTarget.equals(actor.email, ignoreCase = true)) {
            return ActionResult.Error("Não é permitido bloquear a própria conta.")
        }

        val target = db.userDao().getByEmail(cleanTarget)
            ?: return ActionResult.Error("Conta de usuário não encontrada.")

        // Blocking limits
        if (target.role == "SUPERADMIN") {
            return ActionResult.Error("Contas Superadmin não podem ser bloqueadas.")
        }

        // A non-superadmin with MANAGE_PROFESSOR can reach only PROFESSOR and INTERCESSOR targets,
        // and any other role is refused here.
        if (!isSuperadmin && target.role !in listOf("PROFESSOR", "INTERCESSOR")) {
            return ActionResult.Error("Administradores podem gerenciar bloqueio apenas de professores e intercessores.")
        }

        // The block flag, a fresh timestamp and PENDING_UPDATE are set, and all other fields carry
        // over from the loaded row.
        val updatedTarget = target.copy(
            isBlocked = block,
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        db.userDao().update(updatedTarget)

        // Only blocking clears the target's stored token; unblocking leaves the auth store
        // untouched.
        if (block) {
            apiAuthStore.clearToken(target.email)
        }

        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = if (block) "BLOQUEAR_USUARIO" else "DESBLOQUEAR_USUARIO",
            details = "Status de ${target.email} (${target.role}) alterado para bloqueado=$block."
        )

        return ActionResult.Success(Unit, "${target.name} ${if (block) "bloqueado" else "desbloqueado"} com sucesso.")
    }

    suspend fun resetUserPassword(actor: UserEntity, targetEmail: String, newPassword: String): ActionResult<Unit> {
        val isSuperadmin = actor.role == "SUPERADMIN"

        if (!isSuperadmin && !AdminPermissions.hasPermission(actor, "MANAGE_PROFESSOR")) {
            return ActionResult.Error("Permissão negada para redefinir senha de usuários.")
        }

        // Length is checked before the lookup, so a 7-character password fails even for an unknown
        // email.
        if (newPassword.length < 8) {
            return ActionResult.Error("A nova senha deve ter pelo menos 8 caracteres.")
        }

        // Here the email is trimmed but not lowercased before the lookup.
        val target = db.userDao().getByEmail(targetEmail.trim())
            ?: return ActionResult.Error("Conta de usuário não encontrada.")

        // Role limits
        if (target.role == "SUPERADMIN" && !isSuperadmin) {
            // Unlike blocking, a Superadmin password can be reset, but only by a Superadmin.
            return ActionResult.Error("Administradores não podem redefinir a senha do Superadmin.")
        }

        if (!isSuperadmin && target.role !in listOf("PROFESSOR", "INTERCESSOR")) {
            return ActionResult.Error("Administradores podem redefinir apenas senhas de professores e intercessores.")
        }

        // Only the hash of the new password is stored.
        val updatedTarget = target.copy(
            passwordHash = PasswordHasher.hashPassword(newPassword),
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        db.userDao().update(updatedTarget)

        // Clear the failed login attempts of the target account
        apiAuthStore.resetLoginAttempts(target.email)

        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "ALTERAR_SENHA_USUARIO",
            details = "Senha redefinida para ${target.email} (${target.role})."
        )

        return ActionResult.Success(Unit, "Senha de ${target.name} atualizada com sucesso.")
    }

    /**
     * Handing off means the professor faces the same permission, self-block and role checks as any
     * other target.
     */
    suspend fun toggleProfessorBlocked(actor: UserEntity, block: Boolean): ActionResult<Unit> {
        val professor = db.userDao().getPrimaryProfessor()
            ?: return ActionResult.Error("Conta do professor não encontrada.")
        return toggleUserBlocked(actor, professor.email, block)
    }

    /*
     * Manages the single stored course configuration record and resets the primary professor's
     * password. Each write reads the current config, falling back to a default CourseConfigEntity when
     * none is stored, then copies it with only the changed fields and upserts it, so all other fields
     * keep their stored values. updateCourseConfig runs its checks in order and returns an
     * ActionResult.Error at the first failure, before anything is stored. saveCourseSessionState
     * writes with no checks.
     */
    // ---------------- AUTENTICAÇÃO / USUÁRIOS ----------------

    /**
     * Redefine a senha da conta do professor principal.
     */
    suspend fun resetProfessorPassword(actor: UserEntity, newPassword: String): ActionResult<Unit> {
        // When no primary professor is found, the error is returned and resetUserPassword is never
        // called.
        val professor = db.userDao().getPrimaryProfessor()
            ?: return ActionResult.Error("Conta do professor não encontrada.")
        // The actor's permissions and the final result come from resetUserPassword.
        return resetUserPassword(actor, professor.email, newPassword)
    }

    /**
     * RBAC estrito: apenas Superadmin.
     * A carga horária oficial gravada é sempre de 1 hora.
     */
    suspend fun updateCourseConfig(
        actor: UserEntity,
        passingScorePercent: Int,
        officialWorkloadHours: Int,
        signerName: String,
        signerRole: String,
        apiBaseUrl: String
    ): ActionResult<Unit> {
        // The role check runs before any value check, so a non-Superadmin always gets this error
        // whatever values are passed.
        if (actor.role != "SUPERADMIN") {
            return ActionResult.Error("Permissão negada: apenas o Superadmin pode alterar configurações institucionais.")
        }
        // Both ends are allowed: 49 is rejected, while 50 and 100 pass.
        if (passingScorePercent !in 50..100) {
            return ActionResult.Error("O percentual mínimo de aprovação deve ficar entre 50% e 100%.")
        }
        // Only the range of this value is checked (0 or 501 are rejected), because the copy below
        // always stores 1.
        if (officialWorkloadHours !in 1..500) {
            return ActionResult.Error("Informe uma carga horária oficial válida (entre 1h e 500h).")
        }
        val rawTrimmed = apiBaseUrl.trim()
        if (!rawTrimmed.startsWith("https://", ignoreCase = true)) {
            return ActionResult.Error("Por segurança, a URL da API do servidor deve utilizar HTTPS.")
        }
        val normalizedUrl = SyncRepository.normalizeApiBaseUrl(rawTrimmed)
        val configDao = db.courseConfigDao()
        val current = configDao.getConfig() ?: CourseConfigEntity()
        // A blank signer such as "  " trims to empty and keeps the stored name or role.
        val updatedConfig = current.copy(
            passingScorePercent = passingScorePercent,
            officialWorkloadHours = 1,
            authorizedSignerName = signerName.trim().ifEmpty { current.authorizedSignerName },
            authorizedSignerRole = signerRole.trim().ifEmpty { current.authorizedSignerRole },
            apiBaseUrl = normalizedUrl,
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        configDao.upsert(updatedConfig)

        // The log entry is written only after the upsert returns.
        logActivity(actor.email, actor.role, "CONFIGURACOES_ATUALIZADAS", "Nota mínima: $passingScorePercent%, Carga horária oficial: 1 hora.")
        return ActionResult.Success(data = Unit, message = "Configurações salvas com sucesso.")
    }

    suspend fun getCourseConfig(): CourseConfigEntity {
        val configDao = db.courseConfigDao()
        // Never returns null, and a default entity returned here is not saved.
        return configDao.getConfig() ?: CourseConfigEntity()
    }

    /**
     * Atualiza o estado da sessão ativa do curso na configuração.
     */
    suspend fun saveCourseSessionState(
        active: Boolean,
        sessionCode: String,
        professorEmail: String,
        publicUrl: String
    ) {
        val configDao = db.courseConfigDao()
        val current = configDao.getConfig() ?: CourseConfigEntity()
        val now = System.currentTimeMillis()
        // Re-saving an active session keeps the existing start time. Deactivating sets every
        // session field to null.
        val updated = current.copy(
            courseActive = active,
            activeCourseSessionCode = if (active) sessionCode else null,
            activeCourseProfessorEmail = if (active) professorEmail else null,
            activeCourseStartedAt = if (active) current.activeCourseStartedAt ?: now else null,
            activeCoursePublicUrl = if (active) publicUrl else null,
            updatedAt = now
        )
        configDao.upsert(updated)
    }

    /*
     * Registers a student: it checks who may register, validates the fields and refuses a second
     * record with the same CPF or e-mail, except that a matching resubmission returns the existing
     * record. Input is normalized once: the CPF is formatted and also reduced to digits, the e-mail is
     * lowercased and spaces are collapsed. The same values feed both the duplicate lookups and the new
     * entity. The insert is tried up to three times, and each try reads the row back by id to confirm
     * it. The later document check and activity log run inside runCatching, so their failures never
     * turn a saved student into an error.
     */
    suspend fun registerStudent(
        actorEmail: String,
        actorRole: String,
        input: StudentRegistrationInput,
        fromWebPortal: Boolean
    ): ActionResult<StudentEntity> {
        // Portal requests skip the role check; otherwise only the exact, case-sensitive string
        // "PROFESSOR" may register.
        if (!fromWebPortal && actorRole != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor ou o Portal do Aluno podem cadastrar novos alunos.")
        }

        // Validation runs before any database access, so malformed input never reaches the
        // duplicate lookups.
        val fieldErrors = validateStudentRegistrationFields(input, fromWebPortal)
        if (fieldErrors.isNotEmpty()) {
            return ActionResult.Error(
                "Não foi possível concluir sua inscrição. Verifique os campos destacados e corrija as informações.",
                fieldErrors = fieldErrors
            )
        }

        val formattedCpf = BrazilianValidators.formatCpf(input.cpf)
        // The CPF is kept in two forms because the lookup below tries digits first and then the
        // formatted text, so a row stored in either form is found.
        val cpfDigits = BrazilianValidators.digitsOnly(input.cpf)
        val normalizedEmail = input.email.trim().lowercase()
        // Collapses runs of whitespace, so "  Ana   Maria " becomes "Ana Maria"; the stored name
        // gets the same treatment below, so the comparison ignores spacing and case.
        val normalizedFullName = input.fullName.trim().replace(Regex("\\s+"), " ")

        // Unicidade de usuário — mesmo CPF ou mesmo e-mail não podem ser cadastrados duas vezes.
        // Nunca sobrescreve/altera um aluno duplicado: reaproveita o existente quando o envio é um
        // reenvio idempotente.
        run {
            val daoDup = db.studentDao()
            // Errors are keyed by field name; insertion order puts "cpf" before "email".
            val errors = LinkedHashMap<String, String>()
            val cpfDup = daoDup.getByCpfDigits(cpfDigits) ?: daoDup.getByCpf(formattedCpf)

            if (cpfDup != null) {
                val existing = cpfDup
                val nowTs = System.currentTimeMillis()
                val sameEmail = existing.email.trim().equals(normalizedEmail, ignoreCase = true)
                val existingNameTrimmed = existing.fullName.trim().replace(Regex("\\s+"), " ")
                val nameIsSame = existingNameTrimmed.equals(normalizedFullName, ignoreCase = true)
                // A negative value, from a clock set back, falls outside 0..600000 ms and counts
                // as not recent.
                val elapsedSinceCreation = nowTs - existing.enrolledAt
                // Reenvio considerado recente até 10 minutos após a criação do cadastro.
                val isRecentCreation = elapsedSinceCreation in 0L..10 * 60 * 1000L

                val oldHash = existing.unlockPasswordHash
                val newPass = input.unlockPassword.trim()
                // A record with a blank hash can never count as the same password, so it always
                // ends in the CPF error.
                val isPasswordSame = if (oldHash.isNotBlank()) {
                    PasswordHasher.verifyPassword(newPass, oldHash)
                } else {
                    false
                }

                // All four must hold for the idempotent path; the same data sent 11 minutes after
                // creation still gets the CPF error.
                if (sameEmail && nameIsSame && isRecentCreation && isPasswordSame) {
                    return ActionResult.Success(
                        existing,
                        "CADASTRO REALIZADO COM SUCESSO! Seu cadastro já estava confirmado no sistema ICBM. Seu código de inscrição é: ${existing.studentCode}."
                    )
                }

                errors["cpf"] = "Já existe um cadastro registrado com este CPF no sistema ICBM."
            }

            // Checked even after a CPF hit, so one record matching both fields yields two entries.
            val emailDup = daoDup.getByEmail(normalizedEmail)
            if (emailDup != null) {
                errors["email"] = "Já existe um cadastro registrado com este e-mail no sistema ICBM."
            }

            if (errors.isNotEmpty()) {
                // Two entries give a combined CPF-and-e-mail message; one entry appends its own
                // text to the common prefix.
                val errorMsg = if (errors.size > 1) {
                    "Não foi possível concluir sua inscrição. Já existe um cadastro registrado com este CPF e e-mail no sistema ICBM."
                } else {
                    "Não foi possível concluir sua inscrição. " + errors.values.first()
                }

                return ActionResult.Error(
                    errorMsg,
                    fieldErrors = errors,
                    // Não apaga o que o usuário digitou: ele só precisa ALTERAR o dado duplicado e
                    // confirmar novamente, sem perder o restante do cadastro.
                    isDuplicate = true
                )
            }
        }

        val cleanBirthDate = BrazilianValidators.formatDateBr(input.birthDate)
        // Hashed once, outside the loop, and reused by every attempt; it trims the password the
        // same way as the verify call above.
        val currentPassword = PasswordHasher.hashPassword(input.unlockPassword.trim())

        // Gera o código, insere o registro e confirma a gravação; repete em caso de conflito de código.
        var finalCreatedStudent: StudentEntity? = null
        var lastInsertError: Exception? = null
        // Each attempt asks for a new code and a new timestamp.
        for (attempt in 1..3) {
            try {
                val nowMoment = System.currentTimeMillis()
                val generatedStudentCode = generateUniqueStudentCode()
                val newStudent = StudentEntity(
                    studentCode = generatedStudentCode,
                    photoPath = input.photoPath,
                    fullName = normalizedFullName,
                    cpf = formattedCpf,
                    email = normalizedEmail,
                    phone = BrazilianValidators.formatPhone(input.phone),
                    birthDate = cleanBirthDate,
                    institutionName = input.institutionName.trim().replace(Regex("\\s+"), " "),
                    ecclesiasticalRole = input.ecclesiasticalRole.trim().replace(Regex("\\s+"), " "),
                    cep = BrazilianValidators.formatCep(input.cep),
                    street = input.street.trim().replace(Regex("\\s+"), " "),
                    number = input.number.trim(),
                    complement = input.complement.trim().replace(Regex("\\s+"), " "),
                    neighborhood = input.neighborhood.trim().replace(Regex("\\s+"), " "),
                    city = input.city.trim().replace(Regex("\\s+"), " "),
                    stateUf = input.stateUf.trim().uppercase(),
                    unlockPasswordHash = currentPassword,
                    enrolledAt = nowMoment,
                    updatedAt = nowMoment,
                    activatedAt = nowMoment,
                    expiresAt = BrazilianValidators.oneYearFrom(nowMoment),
                    responsibleProfessor = actorEmail,
                    status = "EM_FORMACAO",
                    syncStatus = "PENDING_CREATE"
                )
                val dao = db.studentDao()
                val id = dao.insert(newStudent)
                // The row is read back by the returned id; if it is missing, no break happens and
                // the next attempt starts.
                val confirmed = dao.getById(id)
                if (confirmed != null) {
                    finalCreatedStudent = confirmed
                    lastInsertError = null
                    break
                }
                lastInsertError = IllegalStateException("Registro inserido não localizado na confirmação.")
            } catch (ex: Exception) {
                lastInsertError = ex
                // A null message becomes empty, so it matches neither check below and ends the
                // loop.
                val errorMsg = ex.message ?: ""
                // Se for conflito de código (unique index), faz retry automático
                if (errorMsg.lowercase().contains("studentcode") && attempt < 3) {
                    continue
                } else if (errorMsg.lowercase().contains("cpf")) {
                    // Caso o banco acuse CPF duplicado:
                    return ActionResult.Error(
                        "Não foi possível concluir sua inscrição. Já existe um cadastro registrado com este CPF no sistema ICBM.",
                        fieldErrors = mapOf("cpf" to "Já existe um cadastro registrado com este CPF no sistema ICBM."),
                        isDuplicate = true // Duplicação por índice não deve apagar os dados
                    )
                }
                // Any other failure stops retrying and keeps the exception for the message below.
                break
            }
        }

        // With no confirmed row, the last exception is reported as a technical failure; after
        // three unconfirmed reads it is the IllegalStateException.
        val successfulRecord = finalCreatedStudent ?: return ActionResult.Error(
            buildSpecificLocalSaveErrorMessage(lastInsertError),
            isSystemError = true // Falha técnica no salvamento local
        )

        // Both follow-up steps run only after a confirmed insert, and a throw in either is
        // discarded.
        runCatching {
            ensureNonDuplicateDocumentsForStudent(successfulRecord)
        }

        runCatching {
            logActivity(
                actorEmail = actorEmail,
                actorRole = actorRole,
                action = if (fromWebPortal) "CADASTRO_ALUNO_PORTAL" else "CADASTRO_ALUNO",
                details = "Aluno ${successfulRecord.fullName} cadastrado com código ${successfulRecord.studentCode}."
            )
        }
        // The student code in the message comes from the confirmed row, not from the entity that
        // was built.
        return ActionResult.Success(
            successfulRecord,
            "CADASTRO REALIZADO COM SUCESSO! Seu cadastro foi salvo no sistema ICBM. Seu código de inscrição é: ${successfulRecord.studentCode}."
        )

    }

    /*
     * Sets a student's unlock password in the local database, and also offers a helper that turns a
     * failed local save into a user-facing Portuguese message. The password is trimmed and checked for
     * length, then the student is looked up by trimmed code and refused if blocked. The hashed
     * password is written with a pending-update status, and the change is then logged.
     */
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
        if (student.isStudentBlocked) return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Acesso suspenso pela administração do ICBM.")

        // Store only the hash and mark the record for the next sync
        val updatedStudent = student.copy(
            unlockPasswordHash = PasswordHasher.hashPassword(rawPassword.trim()),
            syncStatus = "PENDING_UPDATE",
            updatedAt = System.currentTimeMillis()
        )
        db.studentDao().update(updatedStudent)
        logActivity(student.studentCode, "PORTAL", "SENHA_DESBLOQUEIO_ATUALIZADA", "Senha individual de desbloqueio cadastrada/atualizada com hash PBKDF2 para ${student.studentCode}.")
        // The returned entity carries the hash, never the raw password.
        return ActionResult.Success(updatedStudent, "Senha cadastrada com sucesso! Agora você pode acessar o Portal do Aluno.")
    }

    /*
     * Checks a student's self-edited profile and saves it through the Room-style database. The update
     * method trims the input, validates every field and collects every failure before it writes
     * anything. On success it copies the stored student with the new values and saves it. It then
     * records an activity entry that uses the same timestamp. A second path checks the registration
     * fields and turns any failures into one general message.
     */
    /**
     * Every operation reads and writes through db, so all DAO calls share that one database instance.
     */
    /**
     * Each early exit returns an ActionResult.Error: a student that is missing or blocked, or any
     * invalid field. Only full success writes to the database and logs.
     */
    suspend fun updateStudentEditableProfile(
        studentCode: String,
        input: StudentEditableProfileInput,
        actorIp: String
    ): ActionResult<StudentEntity> {
        val code = studentCode.trim()
        val studentDao = db.studentDao()
        // The code is trimmed before the lookup, so " A123 " finds the same row as "A123".
        val current = studentDao.getByCode(code) ?: return ActionResult.Error("Cadastro do aluno não localizado.")

        // The blocked check runs before validation, so a blocked student gets this message even
        // when the fields are also invalid.
        if (current.isStudentBlocked) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Acesso suspenso pela administração do ICBM.")
        }

        val normalizedEmail = input.email.trim().lowercase()
        val normalizedPhone = input.phone.trim()
        // Inner runs of whitespace collapse to a single space, so "  Igreja   Batista " becomes
        // "Igreja Batista" before the length limits are checked.
        val normalizedInstitution = input.institutionName.trim().replace(Regex("\\s+"), " ")
        val normalizedRole = input.ecclesiasticalRole.trim().replace(Regex("\\s+"), " ")
        val normalizedCep = input.cep.trim()
        val normalizedStreet = input.street.trim().replace(Regex("\\s+"), " ")
        val normalizedNumber = input.number.trim()
        val normalizedComplement = input.complement.trim().replace(Regex("\\s+"), " ")
        val normalizedNeighborhood = input.neighborhood.trim().replace(Regex("\\s+"), " ")
        val normalizedCity = input.city.trim().replace(Regex("\\s+"), " ")
        val normalizedUf = input.stateUf.trim().uppercase()

        // mutableMapOf keeps insertion order, so the keys follow the order of the checks below,
        // from email through stateUf.
        val errors = mutableMapOf<String, String>()
        if (normalizedEmail.isEmpty() || normalizedEmail.length > 160 || !BrazilianValidators.isValidEmail(normalizedEmail)) {
            errors["email"] = "Informe um endereço de e-mail válido."
        }
        if (normalizedPhone.isEmpty() || !BrazilianValidators.isValidPhone(normalizedPhone)) {
            errors["phone"] = "Informe um número de celular/WhatsApp válido com DDD."
        }
        if (normalizedInstitution.isEmpty()) {
            errors["institutionName"] = "Informe o nome da instituição religiosa."
        } else if (normalizedInstitution.length > 200) {
            errors["institutionName"] = "O nome da instituição excede o limite de 200 caracteres."
        }
        if (normalizedRole.isEmpty()) {
            errors["ecclesiasticalRole"] = "Informe o cargo eclesiástico (ex.: Membro)."
        } else if (normalizedRole.length > 120) {
            errors["ecclesiasticalRole"] = "O cargo eclesiástico excede o limite de 120 caracteres."
        }
        if (normalizedCep.isEmpty() || !BrazilianValidators.isValidCep(normalizedCep)) {
            errors["cep"] = "Informe um CEP válido com 8 dígitos."
        }
        if (normalizedStreet.isEmpty()) {
            errors["street"] = "Informe o logradouro (rua/avenida)."
        } else if (normalizedStreet.length > 200) {
            errors["street"] = "O logradouro excede o limite de 200 caracteres."
        }
        if (normalizedNumber.isEmpty()) {
            errors["number"] = "Informe o número do endereço."
        } else if (normalizedNumber.length > 30) {
            errors["number"] = "O número excede o limite de 30 caracteres."
        }
        // The complement is optional: an empty value passes, and only its length is limited.
        if (normalizedComplement.length > 120) {
            errors["complement"] = "O complemento excede o limite de 120 caracteres."
        }
        if (normalizedNeighborhood.isEmpty()) {
            errors["neighborhood"] = "Informe o bairro."
        } else if (normalizedNeighborhood.length > 120) {
            errors["neighborhood"] = "O bairro excede o limite de 120 caracteres."
        }
        if (normalizedCity.isEmpty()) {
            errors["city"] = "Informe a cidade."
        } else if (normalizedCity.length > 120) {
            errors["city"] = "A cidade excede o limite de 120 caracteres."
        }
        if (normalizedUf.isEmpty() || !BrazilianValidators.isValidUf(normalizedUf)) {
            errors["stateUf"] = "Selecione um estado (UF) válido."
        }

        if (errors.isNotEmpty()) {
            // The top-level message is the first failure in check order. If only cep and city
            // fail, the message is the CEP text, and fieldErrors still holds both.
            return ActionResult.Error(errors.values.first(), fieldErrors = errors)
        }

        // A single timestamp feeds both updatedAt and the logged time, so the two always
        // match.
        val now = System.currentTimeMillis()
        // copy keeps every field not listed here. Phone and CEP are checked in their trimmed form
        // but stored formatted, and syncStatus is always reset to PENDING_UPDATE.
        val updated = current.copy(
            email = normalizedEmail,
            phone = BrazilianValidators.formatPhone(normalizedPhone),
            institutionName = normalizedInstitution,
            ecclesiasticalRole = normalizedRole,
            cep = BrazilianValidators.formatCep(normalizedCep),
            street = normalizedStreet,
            number = normalizedNumber,
            complement = normalizedComplement,
            neighborhood = normalizedNeighborhood,
            city = normalizedCity,
            stateUf = normalizedUf,
            updatedAt = now,
            syncStatus = "PENDING_UPDATE"
        )
        studentDao.update(updated)

        // The log entry runs only after update returns, and the student code is passed in the
        // actorEmail slot.
        logActivity(
            actorEmail = current.studentCode,
            actorRole = "PORTAL",
            action = "ATUALIZACAO_DADOS_CADASTRAIS_ALUNO",
            details = "Dados cadastrais autorizados atualizados em ${
                BrazilianValidators.formatTimestampBr(now)
            } (IP=$actorIp)."
        )

        return ActionResult.Success(updated, "DADOS CADASTRAIS ATUALIZADOS COM SUCESSO!")
    }

    /**
     * Passes both arguments unchanged to validateRegistrationFields and returns its
     * field-to-message map.
     */
    fun validateStudentRegistrationFields(
        input: StudentRegistrationInput,
        requirePhoto: Boolean = false
    ): Map<String, String> = validateRegistrationFields(input, requirePhoto)

    /**
     * Returns null when the map is empty. Otherwise it returns one general message, and the
     * details for each field are dropped.
     */
    private fun validateStudentInput(input: StudentRegistrationInput, requirePhoto: Boolean = false): String? {
        val fieldErrors = validateStudentRegistrationFields(input, requirePhoto)
        if (fieldErrors.isEmpty()) return null

        return "Não foi possível concluir sua inscrição. Verifique os campos destacados e corrija as informações."
    }

    suspend fun updateStudentByAdmin(
        actor: UserEntity,
        updated: StudentEntity
    ): ActionResult<Unit> {
        if (!AdminPermissions.hasPermission(actor, "EDIT_STUDENTS")) {
            return ActionResult.Error("Permissão negada: sua conta não possui autorização para editar cadastros de alunos.")
        }
        // CPF validation runs on the raw input before any formatting, so an invalid value returns
        // an error with nothing written and nothing logged.
        if (!BrazilianValidators.isValidCpf(updated.cpf)) return ActionResult.Error("CPF inválido.")
        // Setting syncStatus to PENDING_UPDATE here, as the block and unblock paths also do, marks
        // the row as changed locally. The cpf, phone and cep values are replaced with the output
        // of the BrazilianValidators formatters before saving.
        val formattedStudent = updated.copy(
            cpf = BrazilianValidators.formatCpf(updated.cpf),
            phone = BrazilianValidators.formatPhone(updated.phone),
            cep = BrazilianValidators.formatCep(updated.cep),
            syncStatus = "PENDING_UPDATE",
            updatedAt = System.currentTimeMillis()
        )
        db.studentDao().update(formattedStudent)
        // The log entry is written only after the DAO update returns. If the update throws, no
        // EDITAR_ALUNO entry is recorded and the exception reaches the caller.
        logActivity(actor.email, actor.role, "EDITAR_ALUNO", "Registro de ${formattedStudent.fullName} (${formattedStudent.studentCode}) atualizado.")
        return ActionResult.Success(Unit, "Registro atualizado.")
    }

    /**
     * Local records and files are removed first. The pending-deletion row then copies studentCode,
     * cpf and fullName from the passed entity, so it does not rely on reading the student back
     * from the database.
     */
    suspend fun deleteStudentByAdmin(
        actor: UserEntity,
        student: StudentEntity
    ): ActionResult<Unit> {
        // Enforce destructive action lock
        if (!AdminPermissions.hasPermission(actor, "DELETE_STUDENTS")) {
            return ActionResult.Error("Permissão negada: sua conta não possui autorização para excluir registros.")
        }

        // 1. Delete the student's local records and files
        deleteStudentRecordsAndFiles(student)

        // 2. Mark the student for removal on the server
        db.pendingDeletionDao().insert(
            PendingDeletionEntity(
                studentCode = student.studentCode,
                cpf = student.cpf,
                studentName = student.fullName,
                deletedBy = actor.email,
                deletedAt = System.currentTimeMillis()
            )
        )

        // Logging comes last, so an exception from either deletion step leaves no EXCLUIR_ALUNO
        // entry.
        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "EXCLUIR_ALUNO",
            details = "Registro de ${student.fullName} (${student.studentCode}) excluído permanentemente."
        )
        return ActionResult.Success(Unit, "Aluno ${student.fullName} excluído do aplicativo e marcado para remoção no servidor.")
    }


    /**
     * Only an actor whose role is exactly SUPERADMIN may proceed, and AdminPermissions is not
     * consulted here, unlike the edit and delete actions. The saved entity is returned so callers
     * can show the new status.
     */
    suspend fun setStudentBlocked(
        actor: UserEntity,
        studentId: Long,
        block: Boolean
    ): ActionResult<StudentEntity> {
        if (actor.role != "SUPERADMIN") {
            return ActionResult.Error("Permissão negada: apenas o Superadmin pode bloquear ou desbloquear alunos.")
        }

        val studentDao = db.studentDao()
        // An unknown id returns an error before any timestamp is taken or anything is written.
        val student = studentDao.getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        // One timestamp is shared by blockedAt and updatedAt, so both fields match on a block.
        val now = System.currentTimeMillis()

        // The status to restore later is chosen in this order: an existing
        // previousStatusBeforeBlock, then the current status, then EM_FORMACAO, skipping blank
        // values and BLOQUEADO. Example: blocking an APTO_PROVA student twice keeps APTO_PROVA
        // saved, because the second call finds status BLOQUEADO but the saved value is still
        // APTO_PROVA.
        val updatedStudent = if (block) {
            // Save current status, set status to BLOQUEADO
            val previous = student.previousStatusBeforeBlock?.takeIf { it.isNotBlank() && it != "BLOQUEADO" }
                ?: student.status.takeIf { it.isNotBlank() && it != "BLOQUEADO" }
                ?: "EM_FORMACAO"

            student.copy(
                status = "BLOQUEADO",
                isBlocked = true,
                previousStatusBeforeBlock = previous,
                blockedAt = now,
                blockedBy = actor.email,
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )
        } else {
            // Restore saved status, or APTO_PROVA / EM_FORMACAO depending on module completion
            var targetStatus = student.previousStatusBeforeBlock?.takeIf { it.isNotBlank() && it != "BLOQUEADO" }
            // With no usable saved status, the fallback depends on allModulesCompleted(): true
            // gives APTO_PROVA and false gives EM_FORMACAO.
            if (targetStatus.isNullOrBlank()) {
                if (student.allModulesCompleted()) {
                    targetStatus = "APTO_PROVA"
                } else {
                    targetStatus = "EM_FORMACAO"
                }
            }

            // Clearing previousStatusBeforeBlock, blockedAt and blockedBy means a later block
            // saves the restored status afresh.
            student.copy(
                status = targetStatus,
                isBlocked = false,
                previousStatusBeforeBlock = null,
                blockedAt = null,
                blockedBy = null,
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )
        }

        studentDao.update(updatedStudent)

        val action = if (block) "BLOQUEAR_ALUNO" else "DESBLOQUEAR_ALUNO"
        // The unblock message reports updatedStudent.status, which is the restored value. The name
        // and code come from the loaded student, which copy leaves unchanged.
        val details = if (block) {
            "Acesso do aluno ${student.fullName} (${student.studentCode}) bloqueado pelo Superadmin ${actor.email}. Histórico preservado."
        } else {
            "Acesso do aluno ${student.fullName} (${student.studentCode}) desbloqueado pelo Superadmin ${actor.email}. Status restaurado para ${updatedStudent.status}."
        }
        logActivity(actor.email, actor.role, action, details)

        // Success carries updatedStudent rather than the loaded student, so the caller receives
        // the saved state.
        return ActionResult.Success(updatedStudent,
            if (block) "Aluno ${student.fullName} bloqueado com sucesso (STATUS: ALUNO BLOQUEADO)."
            else "Aluno ${student.fullName} desbloqueado com sucesso! Acesso ao Portal do Aluno restaurado."
        )
    }

    /**
     * Groups student-removal and module-access operations over the AppDatabase DAOs; expected refusals
     * come back as ActionResult errors instead of exceptions.
     */
    suspend fun purgeStudentLocallyByCode(studentCode: String): Boolean {
        // An unknown code returns false and touches nothing; true means the student's files and
        // rows were processed.
        val student = db.studentDao().getByCode(studentCode) ?: return false
        deleteStudentRecordsAndFiles(student)
        return true
    }

    // Deletes the student's stored files first, ignoring failures, then the database records.
    private suspend fun deleteStudentRecordsAndFiles(student: StudentEntity) {
        // The latest card and certificate are read before any row is deleted, because their
        // pdfPath values are needed to remove the files.
        val card = db.digitalIdCardDao().getLatestForStudent(student.id)
        val cert = db.certificateDao().getLatestForStudent(student.id)
        card?.pdfPath?.let { runCatching { File(it).delete() } }
        cert?.pdfPath?.let { runCatching { File(it).delete() } }
        student.photoPath?.let { runCatching { File(it).delete() } }
        // Exam attempts, cards and certificates are deleted before the student row itself.
        db.examAttemptDao().deleteByStudent(student.id)
        db.digitalIdCardDao().deleteByStudent(student.id)
        db.certificateDao().deleteByStudent(student.id)
        db.studentDao().delete(student)
    }

    suspend fun setModuleAccess(actor: UserEntity, studentId: Long, moduleNumber: Int, unlocked: Boolean): ActionResult<Unit> {
        // Checks run in order (role must equal "PROFESSOR", student must exist, student must not
        // be blocked), and the first failure returns its message with nothing written.
        if (actor.role != "PROFESSOR") return ActionResult.Error("Somente o Professor pode liberar ou gerenciar módulos de aula.")
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked) return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")

        // Module numbers 1 to 3 select a flag; for example, 2 with unlocked=false yields a copy
        // with module2Unlocked=false, while 0 or 4 returns an error before any update.
        val updated = when(moduleNumber) {
            1 -> student.copy(module1Unlocked = unlocked)
            2 -> student.copy(module2Unlocked = unlocked)
            3 -> student.copy(module3Unlocked = unlocked)
            else -> return ActionResult.Error("Módulo inválido.")
        }
        // Every change refreshes updatedAt and sets syncStatus to PENDING_UPDATE, even when the
        // flag already had that value.
        val final = updated.copy(
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        db.studentDao().update(final)
        // The activity entry is written only after the update call returns.
        logActivity(actor.email, actor.role, "ACESSO_MODULO", "Módulo $moduleNumber -> liberado=$unlocked para ${student.studentCode}.")
        return ActionResult.Success(Unit, "Acesso ao Módulo $moduleNumber atualizado.")
    }

    /**
     * Releases a content module through setModuleReleaseByProfessor.
     */
    suspend fun releaseModuleByProfessor(actor: UserEntity, moduleId: Int): ActionResult<CourseModuleEntity> {
        // This always passes true, so it can only release a module.
        return setModuleReleaseByProfessor(actor, moduleId, true)
    }

    /*
     * Changes whether course modules are released to students, through the course module DAO of the
     * given database. The professor path checks the role, then loads the module and returns early if
     * nothing would change, then writes the copy and logs the action. The reset path runs on its own
     * and works across all modules.
     */
    // Lets only the professor switch a module's classes on or off in the student portal.
    suspend fun setModuleReleaseByProfessor(
        actor: UserEntity,
        moduleId: Int,
        released: Boolean
    ): ActionResult<CourseModuleEntity> {
        // The role must be exactly "PROFESSOR", so any other value or casing is refused before the
        // database is touched.
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode ativar ou desativar aulas dos módulos.")
        }

        val dao = db.courseModuleDao()
        val module = dao.getById(moduleId) ?: return ActionResult.Error("Módulo não encontrado.")

        // Asking for the state the module already has still returns Success with the module
        // unchanged, and skips both the update and the log entry.
        if (module.isReleasedToStudents == released) {
            val msg = if (released) {
                "As aulas do ${module.title} já estão ativadas no Portal do Aluno."
            } else {
                "As aulas do ${module.title} já estão desativadas no Portal do Aluno."
            }
            return ActionResult.Success(module, msg)
        }

        val now = System.currentTimeMillis()
        // releasedAt holds a time only while the module is released, so turning a module off and
        // then on again stamps a fresh time.
        val updated = module.copy(
            isReleasedToStudents = released,
            releasedAt = if (released) now else null
        )
        db.courseModuleDao().update(updated)

        // Logging runs only after the update returns, so an exception from the update leaves no
        // activity entry.
        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = if (released) "ATIVAR_AULAS_MODULO" else "DESATIVAR_AULAS_MODULO",
            details = if (released) {
                "Professor ativou as aulas do ${module.title} e liberou Iniciar / Ler Aula no Portal do Aluno."
            } else {
                "Professor desativou as aulas do ${module.title} no Portal do Aluno."
            }
        )

        val successMsg = if (released) {
            "Aulas do ${module.title} ativadas! Botão Iniciar / Ler Aula liberado no Portal do Aluno."
        } else {
            "Aulas do ${module.title} desativadas no Portal do Aluno."
        }
        return ActionResult.Success(updated, successMsg)
    }

    // Clears the release flag and release time of every module that still has one set.
    suspend fun resetModulesForCourseActivation() {
        val allModules = db.courseModuleDao().getAll()
        allModules.forEach { module ->
            if (module.isReleasedToStudents || module.releasedAt != null) {
                db.courseModuleDao().update(
                    module.copy(
                        isReleasedToStudents = false,
                        releasedAt = null
                    )
                )
            }
        }
    }

    /*
     * Records, for a professor, that a student completed one of three course modules, after checking
     * the actor's role, the module number, the student's block and expiry state and any earlier
     * completion. The method reads the module and student through the database DAOs and builds a copy
     * of the student with the new timestamps. Completing module 3 may also release the exam. It then
     * writes the copy back flagged for a sync push, logs the action and returns an ActionResult. Every
     * failed check returns an Error before anything is written.
     */
    // ============================================
    // COURSE MODULES & REGISTERED ATTENDANCE
    // ============================================

    suspend fun registerModuleAttendanceByProfessor(
        actor: UserEntity,
        studentId: Long,
        moduleNumber: Int
    ): ActionResult<StudentEntity> {
        // Only a professor may register module completion
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode registrar conclusão de módulo.")
        }

        // Check course module validity
        if (moduleNumber !in 1..3) {
            return ActionResult.Error("Módulo inválido.")
        }

        // The fetched module is discarded; only its presence matters, so a number in 1..3 with no
        // row in the table still fails here.
        db.courseModuleDao().getById(moduleNumber) ?: return ActionResult.Error("Módulo não encontrado.")

        // Check student
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")

        // Strict block check: student is blocked
        if (student.isStudentBlocked) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")
        }

        // Strict check: Authorization expired
        if (student.isExpired()) {
            return ActionResult.Error("Autorização do curso expirada em ${BrazilianValidators.formatDateOnlyBr(student.expiresAt)}. Solicite renovação antes de registrar presença.")
        }

        // Check if already completed
        val alreadyCompleted = when(moduleNumber) {
            1 -> student.module1CompletedAt != null
            2 -> student.module2CompletedAt != null
            3 -> student.module3CompletedAt != null
            else -> false
        }
        // Rejecting a repeat keeps the first completion time, since the copy below would otherwise
        // replace it with the current time.
        if (alreadyCompleted) {
            return ActionResult.Error("${student.fullName} já concluiu o Módulo $moduleNumber.")
        }

        val now = System.currentTimeMillis()
        var updated = when (moduleNumber) {
            1 -> student.copy(
                module1StartedAt = student.module1StartedAt ?: now,
                module1CompletedAt = now
            )
            2 -> student.copy(
                module2StartedAt = student.module2StartedAt ?: now,
                module2CompletedAt = now
            )
            3 -> {
                // Completing module 3 may release the exam automatically on a clean first cycle
                val freshStart = !student.requiresCourseRedo
                // True only for a student who is not APROVADO, needs no course redo and has zero
                // failed attempts in the cycle. For example, EM_FORMACAO, requiresCourseRedo false
                // and 0 failures gives true, so the exam is authorized and the status becomes
                // APTO_PROVA.
                val freshCycleApprovalCleared = student.status != "APROVADO" && freshStart && student.failedAttemptsInCycle == 0
                student.copy(
                    module3StartedAt = student.module3StartedAt ?: now,
                    module3CompletedAt = now,
                    examAuthorized = student.status != "APROVADO" &&
                        (freshCycleApprovalCleared || student.examAuthorized),
                    examAuthorizedAt = if (freshCycleApprovalCleared) {
                        student.examAuthorizedAt ?: now
                    } else {
                        student.examAuthorizedAt
                    },
                    lastExamReleasedBy = null,
                    retakeAuthorized = freshCycleApprovalCleared || student.retakeAuthorized,
                    failedAttemptsInCycle = if (!freshStart) {
                        // A student finishing a required redo has the failure count raised to at
                        // least 2. For example, 1 becomes 2 and 3 stays 3. Unless an exam was
                        // already authorized, the status becomes REPROVADO.
                        maxOf(student.failedAttemptsInCycle, 2)
                    } else {
                        student.failedAttemptsInCycle
                    },
                    requiresCourseRedo = false,
                    status = when {
                        // APROVADO is tested first, so an approved student never loses that status
                        // or gains an exam authorization here.
                        student.status == "APROVADO" -> "APROVADO"
                        freshCycleApprovalCleared || student.examAuthorized -> "APTO_PROVA"
                        !freshStart -> "REPROVADO"
                        else -> student.status
                    }
                )
            }
            else -> student
        }

        // Automatically update student status if all modules completed
        if (updated.allModulesCompleted() && updated.status == "EM_FORMACAO") {
            // Only EM_FORMACAO advances. A REPROVADO or APROVADO student who completes all modules
            // keeps that status.
            updated = updated.copy(status = "APTO_PROVA")
        }

        // Schedule sync push
        updated = updated.copy(
            updatedAt = now,
            syncStatus = "PENDING_UPDATE"
        )
        // This is the only write and comes after every check. The PENDING_UPDATE flag marks the
        // row for the next sync push.
        db.studentDao().update(updated)

        // The log and the message use updated.examAuthorized. That value can also be true because
        // of an authorization granted before this call.
        logActivity(
            actor.email, actor.role,
            "PRESENCA_MODULO_PROFESSOR",
            if (moduleNumber == 3 && updated.examAuthorized) {
                "Professor registrou conclusão individual do Módulo 3 para ${student.fullName} (${student.studentCode}) e liberou a prova no Portal do Aluno."
            } else {
                "Professor registrou conclusão individual do Módulo $moduleNumber para ${student.fullName} (${student.studentCode})."
            }
        )

        val message = if (moduleNumber == 3 && updated.examAuthorized) {
            "Conclusão do Módulo 3 registrada para ${student.fullName}! Prova liberada no Portal do Aluno."
        } else {
            "Conclusão do Módulo $moduleNumber registrada para ${student.fullName}!"
        }
        // The returned entity is the same copy that was stored, including updatedAt and the sync
        // flag.
        return ActionResult.Success(updated, message)
    }

    /** Marca o início de um módulo para o aluno. */
    suspend fun startModuleForStudent(studentId: Long, moduleNumber: Int): ActionResult<StudentEntity> {
        // Only the module's existence is checked here; the fetched value is discarded, and an
        // unknown number ends the call before the student is read.
        db.courseModuleDao().getById(moduleNumber)
            ?: return ActionResult.Error("Módulo inválido.")
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        // Blocking is checked before expiry, so a blocked student with an expired authorization
        // gets the blocked message.
        if (student.isStudentBlocked) return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Seu acesso ao curso de Capelania ICBM está bloqueado.")
        if (student.isExpired()) return ActionResult.Error("Autorização do curso expirada em ${BrazilianValidators.formatDateOnlyBr(student.expiresAt)}. Solicite renovação ao professor.")
        // A module counts as done if either completion timestamp is set.
        val mod1Done = student.module1StudentCompletedAt != null || student.module1CompletedAt != null
        val mod2Done = student.module2StudentCompletedAt != null || student.module2CompletedAt != null
        // Module 1 needs its explicit unlock flag, and later modules need prior completions: for
        // example, module 3 with only module 1 done gives false and the generic message.
        val unlocked = when (moduleNumber) {
            1 -> student.module1Unlocked
            2 -> mod1Done
            3 -> mod1Done && mod2Done
            else -> false
        }
        if (!unlocked) {
            val reason = if (moduleNumber == 2) "Conclua o Módulo 1 para liberar automaticamente o Módulo 2." else "Conclua os módulos anteriores para liberar este módulo."
            return ActionResult.Error(reason)
        }
        val now = System.currentTimeMillis()
        // An already started module keeps its original start time.
        if (student.startedAtFor(moduleNumber) != null) {
            // Returns the stored student unchanged, with no write and no sync flag.
            return ActionResult.Success(student)
        }
        val updated = when (moduleNumber) {
            1 -> student.copy(module1StartedAt = now)
            2 -> student.copy(module2StartedAt = now)
            3 -> student.copy(module3StartedAt = now)
            else -> return ActionResult.Error("Módulo inválido.")
        }.let {
            // Marks the row for sync, with updatedAt matching the new start time.
            it.copy(
                syncStatus = "PENDING_UPDATE",
                updatedAt = now
            )
        }
        db.studentDao().update(updated)
        return ActionResult.Success(updated)
    }

    /*
     * Validates and records a student's own completion of a course module, saving the result to the
     * local database and writing an activity log entry. The single method checks a fixed sequence: the
     * module exists, the student exists, is not blocked and not expired, earlier modules are done, the
     * aula was opened, and the minimum effective study time has passed. Any failed check returns an
     * error before anything is written. On success it fills both completion timestamps, then either
     * unlocks the next module or, for module 3, settles exam authorization and status. It then marks
     * the record pending update, saves it and logs the action.
     */
    /**
     * Student-led completion of a module aula via the student portal.
     * Marks the module as completed (student and teacher check) when the previous modules are done and the
     * minimum study time has elapsed since the aula was opened; completing module 3 may authorize the exam automatically.
     * @param effectiveElapsedSeconds Effective study time reported by the portal, capped by the wall-clock time since the aula was opened.
     */
    suspend fun completeModuleByStudentFromPortal(
        studentId: Long,
        moduleNumber: Int,
        nowMs: Long,
        effectiveElapsedSeconds: Long?
    ): ActionResult<StudentEntity> {
        // Only existence is checked and the returned module is discarded, so an unknown module
        // number fails before the student is even loaded.
        db.courseModuleDao().getById(moduleNumber)
            ?: return ActionResult.Error("Módulo inválido.")
        val student = db.studentDao().getById(studentId)
            ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked) {
            return ActionResult.Error(
                "STATUS: ALUNO BLOQUEADO. Seu acesso ao curso de Capelania ICBM está bloqueado."
            )
        }
        if (student.isExpired(nowMs)) return ActionResult.Error(
            "Sua autorização anual expirou. Procure o professor para renovar."
        )

        // A module counts as done when either the student or the teacher timestamp is set, so a
        // teacher-only completion still unlocks the next module.
        val m1Done = student.module1StudentCompletedAt != null || student.module1CompletedAt != null
        val m2Done = student.module2StudentCompletedAt != null || student.module2CompletedAt != null
        // Module 1 depends on its explicit unlock flag, and any number other than 1 to 3 is
        // treated as locked.
        val unlocked = when (moduleNumber) {
            1 -> student.module1Unlocked
            2 -> m1Done
            3 -> m1Done && m2Done
            else -> false
        }
        if (!unlocked) {
            return ActionResult.Error("Conclua o módulo anterior antes de concluir o Módulo $moduleNumber.")
        }

        val startedAt = student.startedAtFor(moduleNumber)
            ?: return ActionResult.Error(
                "Abra a aula primeiro para iniciar o tempo mínimo obrigatório de estudo (${ModuleStudyDurations.displayMinimumMinutesFor(moduleNumber)} min)."
            )
        val requiredSec = ModuleStudyDurations.requiredSecondsFor(moduleNumber)
        // If the clock reads earlier than the start time, the elapsed time is clamped to zero
        // instead of going negative.
        val wallElapsedSec = ((nowMs - startedAt) / 1000L).coerceAtLeast(0L)
        // The reported time can only lower the wall-clock figure. For example, 600 s since opening
        // with 420 s reported gives 420, 900 s reported gives 600, and a negative report counts as
        // zero.
        val effectiveSec = if (effectiveElapsedSeconds != null) {
            min(wallElapsedSec, effectiveElapsedSeconds.coerceAtLeast(0L))
        } else {
            wallElapsedSec
        }
        if (effectiveSec < requiredSec) {
            val remaining = ModuleStudyDurations.formatMmSs(requiredSec - effectiveSec)
            return ActionResult.Error(
                "Tempo mínimo obrigatório de estudo efetivo ainda não atingido. Aguarde mais $remaining para concluir a aula."
            )
        }

        // This returns early without writing only when both checks exist; a module with just one
        // timestamp falls through so the missing one gets filled.
        val alreadyCompleted = student.studentCompletedAtFor(moduleNumber) != null &&
            student.completedAtFor(moduleNumber) != null
        if (alreadyCompleted) {
            return ActionResult.Success(student, "Módulo $moduleNumber já concluído com sucesso! ✓✓")
        }

        // Each elvis operator keeps an earlier completion time rather than overwriting it with
        // nowMs.
        var updated = when (moduleNumber) {
            1 -> student.copy(
                module1StudentCompletedAt = student.module1StudentCompletedAt ?: nowMs,
                module1CompletedAt = student.module1CompletedAt ?: nowMs,
                module2Unlocked = true
            )
            2 -> student.copy(
                module2StudentCompletedAt = student.module2StudentCompletedAt ?: nowMs,
                module2CompletedAt = student.module2CompletedAt ?: nowMs,
                module3Unlocked = true
            )
            3 -> {
                val finishingRedo = student.requiresCourseRedo
                // For example, a student in EM_FORMACAO with no redo and 0 failures gets
                // examAuthorized true, examAuthorizedAt set and status APTO_PROVA.
                val canAutoAuthorize = student.status != "APROVADO" &&
                    !finishingRedo &&
                    student.failedAttemptsInCycle == 0

                student.copy(
                    module3StudentCompletedAt = student.module3StudentCompletedAt ?: nowMs,
                    module3CompletedAt = student.module3CompletedAt ?: nowMs,
                    examAuthorized = student.status != "APROVADO" && (canAutoAuthorize || student.examAuthorized),
                    examAuthorizedAt = if (canAutoAuthorize) student.examAuthorizedAt ?: nowMs else student.examAuthorizedAt,
                    retakeAuthorized = canAutoAuthorize || student.retakeAuthorized,
                    failedAttemptsInCycle = if (finishingRedo) {
                        // Finishing a redo raises the failure count to at least 2, so 1 becomes 2
                        // and 3 stays 3.
                        maxOf(student.failedAttemptsInCycle, 2)
                    } else {
                        student.failedAttemptsInCycle
                    },
                    requiresCourseRedo = false,
                    status = when {
                        student.status == "APROVADO" -> "APROVADO"
                        // A finished redo with no existing exam authorization ends as REPROVADO,
                        // while an already authorized student still becomes APTO_PROVA.
                        finishingRedo && !canAutoAuthorize && !student.examAuthorized -> "REPROVADO"
                        canAutoAuthorize || student.examAuthorized -> "APTO_PROVA"
                        else -> student.status
                    }
                )
            }
            else -> return ActionResult.Error("Módulo inválido.")
        }

        // This also covers module 3 cases where neither branch above changed the status, for
        // example a student with prior failures who is not yet authorized.
        if (updated.allModulesCompleted() && updated.status == "EM_FORMACAO") {
            updated = updated.copy(status = "APTO_PROVA")
        }
        // Every successful save is stamped with nowMs and flagged PENDING_UPDATE, including the
        // status promotion above.
        updated = updated.copy(
            updatedAt = nowMs,
            syncStatus = "PENDING_UPDATE"
        )
        db.studentDao().update(updated)
        // The student code is recorded as the actor, and the entry is written only after the
        // update call returns.
        logActivity(
            actorEmail = student.studentCode,
            actorRole = "ALUNO",
            action = "CONCLUIR_AULA_ALUNO",
            details = "Aluno ${student.fullName} concluiu a aula do Módulo $moduleNumber no Portal do Aluno (duplo visto automático)."
        )
        val successMsg = when {
            moduleNumber == 1 -> "Módulo 1 concluído! ✓✓ Módulo 2 liberado automaticamente."
            moduleNumber == 2 -> "Módulo 2 concluído! ✓✓ Módulo 3 liberado automaticamente."
            // This message depends on the final examAuthorized value, so a finished redo that ends
            // in REPROVADO gets the message to wait for the teacher.
            updated.examAuthorized -> "Módulo 3 concluído! ✓✓ Prova Oficial de 20 minutos liberada automaticamente."
            else -> "Módulo 3 concluído! ✓✓ Aguarde a liberação da nova tentativa pelo professor."
        }
        return ActionResult.Success(updated, successMsg)
    }

    /*
     * Records that a student finished a course module, after checking that the module exists, that the
     * student exists, is not blocked and has not expired, and that the module's prerequisites are met.
     * The matching student fields are stamped with timestamps and the next module is unlocked.
     * Finishing module 3 also decides exam authorization and the student's status. The new record is
     * flagged for sync and saved, an activity entry is logged, and the updated student is returned.
     */
    /**
     * Conclui um módulo do aluno e avança a liberação.
     */
    suspend fun completeModuleForStudent(studentId: Long, moduleNumber: Int): ActionResult<StudentEntity> {
        // The module row serves only as an existence check; its contents are discarded.
        db.courseModuleDao().getById(moduleNumber) ?: return ActionResult.Error("Módulo inválido.")
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")
        }
        if (student.isExpired()) {
            return ActionResult.Error("Sua autorização anual expirou. Procure o professor para renovar.")
        }

        // A module counts as done if either of its two completion timestamps is set.
        val m1Done = student.module1StudentCompletedAt != null || student.module1CompletedAt != null
        val m2Done = student.module2StudentCompletedAt != null || student.module2CompletedAt != null
        // Module 1 depends on its stored unlock flag, while modules 2 and 3 depend only on earlier
        // completions, so a stale module2Unlocked or module3Unlocked flag has no effect here.
        val unlocked = when (moduleNumber) {
            1 -> student.module1Unlocked
            2 -> m1Done
            3 -> m1Done && m2Done
            else -> false
        }
        if (!unlocked) {
            return ActionResult.Error("Conclua o módulo anterior antes de concluir este módulo.")
        }

        val now = System.currentTimeMillis()
        // The elvis operators keep existing timestamps, so completing the same module again leaves
        // the earlier dates in place.
        var updated = when (moduleNumber) {
            1 -> student.copy(
                module1StartedAt = student.module1StartedAt ?: now,
                module1StudentCompletedAt = student.module1StudentCompletedAt ?: now,
                module1CompletedAt = student.module1CompletedAt ?: now,
                module2Unlocked = true
            )
            2 -> student.copy(
                module2StartedAt = student.module2StartedAt ?: now,
                module2StudentCompletedAt = student.module2StudentCompletedAt ?: now,
                module2CompletedAt = student.module2CompletedAt ?: now,
                module3Unlocked = true
            )
            3 -> {
                val finishingRedoCycle = student.requiresCourseRedo
                // The exam is newly authorized only for a student who is not approved, not in a
                // redo cycle and has zero failed attempts in the cycle. Example: with
                // requiresCourseRedo true and 1 failed attempt, this is false, attempts become 2
                // and the status becomes REPROVADO, unless examAuthorized was already true.
                val canAuthorizeExamFromM3 = student.status != "APROVADO"
                        && !finishingRedoCycle
                        && student.failedAttemptsInCycle == 0

                student.copy(
                    module3StartedAt = student.module3StartedAt ?: now,
                    module3StudentCompletedAt = student.module3StudentCompletedAt ?: now,
                    module3CompletedAt = student.module3CompletedAt ?: now,
                    examAuthorized = student.status != "APROVADO" &&
                        (canAuthorizeExamFromM3 || student.examAuthorized),
                    examAuthorizedAt = when {
                        canAuthorizeExamFromM3 -> student.examAuthorizedAt ?: now
                        else -> student.examAuthorizedAt
                    },
                    retakeAuthorized = canAuthorizeExamFromM3 || student.retakeAuthorized,
                    failedAttemptsInCycle = when {
                        finishingRedoCycle -> maxOf(student.failedAttemptsInCycle, 2)
                        else -> student.failedAttemptsInCycle
                    },
                    requiresCourseRedo = false,
                    status = when {
                        student.status == "APROVADO" -> "APROVADO"
                        canAuthorizeExamFromM3 || student.examAuthorized -> "APTO_PROVA"
                        finishingRedoCycle -> "REPROVADO"
                        else -> student.status
                    }
                )
            }
            else -> return ActionResult.Error("Módulo inválido.")
        }

        // This covers students still EM_FORMACAO whose status the branches above did not change.
        if (updated.allModulesCompleted() && updated.status == "EM_FORMACAO") {
            updated = updated.copy(
                status = "APTO_PROVA"
            )
        }

        updated = updated.copy(syncStatus = "PENDING_UPDATE", updatedAt = now)
        db.studentDao().update(updated)

        // The log uses the code and name from the student as loaded, not from the updated copy.
        logActivity(
            student.studentCode,
            "ALUNO",
            "CONCLUIR_MODULO",
            "Módulo $moduleNumber concluído por ${student.fullName}."
        )
        return ActionResult.Success(updated, "Módulo $moduleNumber concluído!")
    }

    /*
     * Lets a professor release a 20-minute final exam, either to every eligible student at once or to
     * one student by id. Both paths check the actor's role first, validate the student record and take
     * exam start and end times from a single clock reading. They flag the changed rows with
     * syncStatus PENDING_UPDATE, save them through the DAOs and then record an
     * activity entry via logActivity. The batch path also writes the shared start and end window into
     * the course configuration record.
     */
    // Apply exam simultaneously (20 minutes)
    suspend fun applyExamSimultaneously(actor: UserEntity): ActionResult<List<StudentEntity>> {
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode aplicar a prova.")
        }

        val now = System.currentTimeMillis()
        // This is 1,200,000 ms, so now = 1,000,000 gives examEndTime = 2,200,000, shared by every
        // student in the batch and by the config.
        val durationMs = 20 * 60 * 1000L // 20 minutes
        val examEndTime = now + durationMs

        // Get all eligible students
        val students = db.studentDao().getAll()
        // Eligibility is judged against the same now, and students already APROVADO are skipped
        // here, unlike in authorizeFinalExam.
        val eligible = students.filter { 
            !it.isStudentBlocked && !it.isExpired(now) && it.allModulesCompleted() && it.status != "APROVADO"
        }

        // Returning before any write means an empty batch leaves students, config and the log
        // untouched.
        if (eligible.isEmpty()) {
            return ActionResult.Error("Nenhum aluno habilitado com os 3 módulos concluídos para aplicar a prova.")
        }

        val updatedList = eligible.map { 
            it.copy(
                examAuthorized = true,
                examAuthorizedAt = now,
                examWindowEndsAt = examEndTime,
                status = "APTO_PROVA",
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )
        }

        updatedList.forEach { db.studentDao().update(it) }

        // Update global config
        val existingConfig = db.courseConfigDao().getConfig() ?: CourseConfigEntity()
        val updatedConfig = existingConfig.copy(
            activeExamStartedAt = now,
            activeExamEndsAt = examEndTime,
            updatedAt = now,
            syncStatus = "PENDING_UPDATE"
        )
        db.courseConfigDao().upsert(updatedConfig)

        // Names come from updatedList, so the log lists exactly the students written above.
        val studentNames = updatedList.joinToString(", ") { "${it.fullName} (${it.studentCode})" }
        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "APLICAR_PROVA_SIMULTANEA",
            details = "Prova (20 min) liberada simultaneamente para ${updatedList.size} aluno(s): $studentNames."
        )

        return ActionResult.Success(updatedList, "Prova de 20 minutos liberada simultaneamente para ${updatedList.size} aluno(s)!")
    }

    // Individually authorize a final exam for a single student
    suspend fun authorizeFinalExam(actor: UserEntity, studentId: Long): ActionResult<Unit> {
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode liberar a prova final.")
        }

        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")

        // The checks run in this order, so a blocked student gets the blocking message even if
        // also expired or incomplete.
        if (student.isStudentBlocked) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")
        }
        if (student.isExpired()) {
            return ActionResult.Error("Autorização do curso expirada. Renove a autorização antes de liberar a prova.")
        }
        if (!student.allModulesCompleted()) {
            return ActionResult.Error("O aluno precisa concluir os 3 módulos obrigatórios antes da liberação da prova.")
        }

        val now = System.currentTimeMillis()
        val durationMs = 20 * 60 * 1000L
        val updatedStudent = student.copy(
            examAuthorized = true,
            examAuthorizedAt = now,
            examWindowEndsAt = now + durationMs,
            status = if (student.status != "APROVADO") "APTO_PROVA" else student.status,
            updatedAt = now,
            syncStatus = "PENDING_UPDATE"
        )

        db.studentDao().update(updatedStudent)

        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "LIBERAR_PROVA",
            details = "Prova final liberada para ${student.fullName} (${student.studentCode})."
        )

        return ActionResult.Success(Unit, "Prova final liberada para ${student.fullName}.")
    }

    /*
     * Handles two Professor actions on a student record, releasing another Official Exam attempt and
     * renewing the student's authorization, plus a lookup of a student by code. Each action checks the
     * actor's role, loads the student through the student DAO, and returns an ActionResult error with
     * a Portuguese message at the first rule that fails. On success it writes a modified copy of the
     * student with a fresh timestamp and syncStatus "PENDING_UPDATE", then logs the activity.
     */
    // Lets the Professor release a new attempt at the official final exam
    suspend fun authorizeRetake(actor: UserEntity, studentId: Long): ActionResult<StudentEntity> {
        // The role is checked before any lookup, so a non-Professor gets the permission error even
        // when the student id does not exist.
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode liberar nova tentativa da prova final.")
        }
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")

        // CRITICAL BLOCK CHECK RULE
        if (student.isStudentBlocked) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno antes de liberar provas.")
        }

        // The time is read once, so the expiry check, the release check and every timestamp
        // written below use the same instant.
        val now = System.currentTimeMillis()
        if (student.isExpired(now)) {
            return ActionResult.Error("Autorização expirada. Renove a validade de 1 ano primeiro.")
        }
        if (student.status == "APROVADO") {
            return ActionResult.Error("Este aluno já foi aprovado na prova final.")
        }
        // Any one of these conditions blocks a release: a pending course redo, the attempt-limit
        // status, or unfinished modules.
        if (student.requiresCourseRedo || student.status == "REPROVADO_LIMITE_TENTATIVAS" ||
            !student.allModulesCompleted()
        ) {
            return ActionResult.Error(
                "REPROVADO – LIMITE DE TENTATIVAS ATINGIDO ou módulos pendentes. " +
                    "O aluno precisa concluir novamente os Módulos 1, 2 e 3 antes da liberação de uma nova Prova Oficial.",
            )
        }
        // This stops a second release while an earlier one is still open: the student has failed
        // at least once and the exam is already authorized.
        if (student.failedAttemptsInCycle >= 1 && student.examAuthorized) {
            val n = student.nextProfessorReleaseOrdinal()
            return ActionResult.Error(
                "A ${n}ª tentativa da Prova Oficial já foi autorizada para este aluno " +
                    "(botão ATIVAR PROVA ativo no Portal do Aluno).",
            )
        }

        // Only allow professor release after official exam failure (not on module re-study gates)
        if (!student.needsProfessorExamRelease(now)) {
            return ActionResult.Error(
                "A liberação em APLICAR PROVA fica disponível após reprovação na Prova Oficial " +
                    "(2ª tentativa ou 3ª tentativa após refazer os Módulos 1, 2 e 3).",
            )
        }

        val attempts = db.examAttemptDao().getByStudent(studentId)
        // The attempt number is the highest recorded number plus one. For example, recorded
        // attempts 1 and 2 give 3, and no attempts gives 1.
        val nextAttemptNum = (attempts.maxOfOrNull { it.attemptNumber } ?: 0) + 1
        val releaseNumber = student.nextProfessorReleaseOrdinal()

        // The Professor's email and the time are recorded on the student.
        val updated = student.copy(
            examAuthorized = true,
            examAuthorizedAt = now,
            lastExamReleasedBy = actor.email,
            lastExamReleasedAt = now,
            releasedAttemptNumber = nextAttemptNum,
            status = "APTO_PROVA",
            updatedAt = now,
            syncStatus = "PENDING_UPDATE",
        )

        db.studentDao().update(updated)
        logActivity(
            actor.email,
            actor.role,
            "LIBERACAO_PROVA_PROFESSOR",
            "Professor ${actor.email} autorizou a ${releaseNumber}ª tentativa " +
                "(#$nextAttemptNum, ciclo ${student.studyCycle}) da Prova Oficial para ${student.fullName} " +
                "(${student.studentCode}) em ${BrazilianValidators.formatTimestampBr(now)}.",
        )
        // Only a release ordinal of exactly 2 gets the second-attempt text. Every other value gets
        // the third-attempt text.
        val successMsg =
            if (releaseNumber == 2) {
                "Nova tentativa (2ª tentativa) autorizada com sucesso! O botão ATIVAR PROVA já está disponível no Portal do Aluno."
            } else {
                "Terceira tentativa autorizada com sucesso! O botão ATIVAR PROVA já está disponível no Portal do Aluno."
            }
        return ActionResult.Success(updated, successMsg)
    }

    suspend fun renewStudentValidity(actor: UserEntity, studentId: Long): ActionResult<Unit> {
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor avalia e renova a autorização do aluno.")
        }
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        val now = System.currentTimeMillis()
        val newExpires = BrazilianValidators.oneYearFrom(now)
        // Only an "EXPIRADO" student changes status. It becomes "APTO_PROVA" if all modules are
        // completed and "EM_FORMACAO" otherwise. Any other status is kept as it is.
        val newStatus =
            if (student.status == "EXPIRADO") {
                if (student.allModulesCompleted()) "APTO_PROVA" else "EM_FORMACAO"
            } else {
                student.status
            }
        // Both activatedAt and the new expiry come from the same `now`.
        db.studentDao().update(student.copy(
            activatedAt = now,
            expiresAt = newExpires,
            status = newStatus,
            updatedAt = now,
            syncStatus = "PENDING_UPDATE",
        ))
        logActivity(actor.email, actor.role, "RENOVAR_VALIDADE", "Autorização renovada por 1 ano para ${student.studentCode}.")
        return ActionResult.Success(Unit, "Autorização renovada até ${BrazilianValidators.formatDateOnlyBr(newExpires)}.")
    }

    suspend fun findStudentByCode(code: String): StudentEntity? {
        // The code is trimmed before lookup, so " ABC " and "ABC" find the same student.
        return db.studentDao().getByCode(code.trim())
    }

    /*
     * Looks up students for login and account recovery through the database's student DAO, and loads
     * exam questions through its question DAO. Recovery first reuses the login lookup, then falls back
     * to an email match.
     */
    suspend fun findStudentByCodeOrCpf(query: String): StudentEntity? {
        val term = query.trim()
        // A blank or whitespace-only query returns null without touching the database.
        if (term.isEmpty()) return null
        val studentDao = db.studentDao()
        // A student-code match wins, so the CPF path runs only when no student has this code.
        studentDao.getByCode(term)?.let { return it }
        // Fall back to CPF lookup when the query holds exactly 11 digits
        val cleaned = BrazilianValidators.digitsOnly(term)
        if (cleaned.length != 11) return null
        // The lookup uses formatCpf's masked form, so input typed with or without punctuation
        // reaches the same row.
        val masked = BrazilianValidators.formatCpf(cleaned)
        return db.studentDao().getByCpf(masked)
    }

    /**
     * Recuperação: mesmos identificadores que o login + e-mail cadastrado (qualquer aluno com e-mail coincidente, ignorando maiúsculas/minúsculas).
     */
    suspend fun findStudentByRecoveryQuery(query: String): StudentEntity? {
        val term = query.trim()
        if (term.isEmpty()) return null
        findStudentByCodeOrCpf(term)?.let { return it }
        // Only terms containing "@" are tried as emails. Every student is loaded and the first
        // case-insensitive match in getAll order is returned, so duplicate emails resolve to that
        // one.
        if (!term.contains("@")) return null
        val all = db.studentDao().getAll()
        return all.firstOrNull { it.email.equals(term, ignoreCase = true) }
    }

    suspend fun getExamQuestionsOfficial(): List<QuestionEntity> =
        db.questionDao().getAll()

    suspend fun getExamQuestionsShuffled(): List<QuestionEntity> =
        db.questionDao().getAll().shuffled()

    /*
     * Scores a student's final exam attempt and persists the result through the DAOs of the
     * AppDatabase passed in. submitExamAttempt runs eligibility guards that return an Error before
     * anything is written. It then grades the first 20 questions by id, inserts the attempt, updates
     * the student's status and cycle fields, generates documents and writes activity logs. Every later
     * step works from the student row fetched at the start or from its updated copy.
     */
    // Checks the student's eligibility, scores the answers, saves the attempt and updates the student,
    // then logs the outcome.
    suspend fun submitExamAttempt(
        studentId: Long,
        startedAt: Long,
        finishedAt: Long,
        answers: List<ExamAnswerSubmission>,
        actorEmail: String,
        actorRole: String
    ): ActionResult<ExamAttemptEntity> {
        // The guards run in this order and the first one that fails returns its Error, so
        // reordering them changes which message the student sees. No attempt or student change is
        // saved in any of these cases.
        val student = db.studentDao().getById(studentId)
            ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Seu acesso ao sistema de Capelania ICBM está bloqueado.")
        }
        if (student.isExpired(finishedAt)) {
            return ActionResult.Error("Autorização de curso expirada. Procure o professor para renovação.")
        }
        if (student.status == "APROVADO") {
            return ActionResult.Error("Este aluno já foi aprovado na Prova Oficial.")
        }
        if (student.isCourseRedoPending) {
            return ActionResult.Error(
                "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. " +
                    "Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."
            )
        }
        if (!student.allModulesCompleted()) {
            return ActionResult.Error("Conclua os Módulos 1, 2 e 3 antes de realizar a prova final.")
        }
        if (student.needsProfessorExamRelease(finishedAt)) {
            return ActionResult.Error(student.examBlockedMessage(finishedAt))
        }
        if (!student.examAuthorized) {
            return ActionResult.Error("Prova ainda não liberada para esta matrícula.")
        }
        val windowEnd = student.examWindowEndsAt
        // A null window end skips this check. Otherwise a submission is accepted up to 60_000 ms
        // past the end, measured with the device clock rather than finishedAt.
        if (windowEnd != null && System.currentTimeMillis() > windowEnd + 60_000) {
            return ActionResult.Error("O tempo de 20 minutos para a prova foi encerrado. Solicite nova liberação ao professor.")
        }

        // Only the first 20 questions by ascending id are graded, and answers to any other
        // question id are ignored. If two submissions share a questionId, associateBy keeps the
        // later one.
        val questions = db.questionDao().getAll().sortedBy { it.id }.take(20)
        val answerMap = answers.associateBy { it.questionId }
        var correct = 0
        val summaryArray = JSONArray()
        for (q in questions) {
            // An unanswered question is graded with an empty chosen value and still gets a summary
            // entry. The comparison ignores letter case.
            val chosen = answerMap[q.id]?.selectedOption.orEmpty()
            val isCorrect = chosen.equals(q.correctOption, ignoreCase = true)
            if (isCorrect) correct++
            summaryArray.put(JSONObject().apply {
                put("questionId", q.id)
                put("chosen", chosen)
                put("correct", q.correctOption)
                put("isCorrect", isCorrect)
            })
        }
        // maxOf keeps the divisor at least 1, so an empty question bank gives total 1 and score 0.
        // The percent is truncated, so 13 of 19 correct is 68.42 and is stored as 68.
        val total = maxOf(questions.size, 1)
        val wrong = total - correct
        val scorePercent = ((correct * 100.0) / total).toInt()

        // When no config row is stored, a default CourseConfigEntity supplies the passing
        // threshold.
        val config = db.courseConfigDao().getConfig() ?: CourseConfigEntity()
        val approved = scorePercent >= config.passingScorePercent

        val previousAttempts = db.examAttemptDao().getByStudent(studentId)
        // Numbering continues from the student's highest stored attemptNumber. Stored attempts 1
        // and 2 give 3, and a student with none gets 1.
        val attemptNumber = (previousAttempts.maxOfOrNull { it.attemptNumber } ?: 0) + 1
        // A 25-minute span (1500 s) is stored as 1200, and a reversed span is stored as 1.
        val durationSeconds = ((finishedAt - startedAt) / 1000).coerceIn(1, 1200)

        val attempt = ExamAttemptEntity(
            studentId = studentId,
            studentCode = student.studentCode,
            studentNameSnapshot = student.fullName,
            attemptNumber = attemptNumber,
            startedAt = startedAt,
            finishedAt = finishedAt,
            durationSeconds = durationSeconds,
            totalQuestions = total,
            correctCount = correct,
            wrongCount = wrong,
            scorePercent = scorePercent,
            passingThresholdUsed = config.passingScorePercent,
            approved = approved,
            answersSummaryJson = summaryArray.toString(),
            updatedAt = finishedAt,
            syncStatus = "PENDING_CREATE"
        )
        val attemptId = db.examAttemptDao().insert(attempt)
        // The copy carries the generated row id so the documents and the returned result refer to
        // the stored attempt.
        val savedAttempt = attempt.copy(id = attemptId)

        // 1ª reprovação no ciclo bloqueia a prova até liberação do professor; as seguintes reiniciam o curso
        // no Módulo 1 em um novo ciclo.
        val updatedStudent = when {
            approved -> student.copy(
                examAuthorized = false,
                examWindowEndsAt = null,
                retakeAuthorized = false,
                failedAttemptsInCycle = 0,
                requiresCourseRedo = false,
                status = "APROVADO",
                updatedAt = finishedAt,
                syncStatus = "PENDING_UPDATE"
            )
            // This branch is taken when the student had already failed once in this cycle (1 + 1 =
            // 2). It clears all module progress, reopens only Module 1, advances studyCycle and
            // sets requiresCourseRedo. Earlier attempts are left untouched.
            student.failedAttemptsInCycle + 1 != 1 -> {
                student.copy(
                    module1Unlocked = true,
                    module1StartedAt = null,
                    module1CompletedAt = null,
                    module1StudentCompletedAt = null,
                    module2Unlocked = false,
                    module2StartedAt = null,
                    module2CompletedAt = null,
                    module2StudentCompletedAt = null,
                    module3Unlocked = false,
                    module3StartedAt = null,
                    module3CompletedAt = null,
                    module3StudentCompletedAt = null,
                    examAuthorized = false,
                    examWindowEndsAt = null,
                    retakeAuthorized = false,
                    studyCycle = student.studyCycle + 1,
                    failedAttemptsInCycle = 2,
                    requiresCourseRedo = true,
                    status = "REPROVADO_LIMITE_TENTATIVAS",
                    updatedAt = finishedAt,
                    syncStatus = "PENDING_UPDATE"
                )
            }
            else -> student.copy(
                examAuthorized = false,
                examWindowEndsAt = null,
                retakeAuthorized = false,
                failedAttemptsInCycle = 1,
                requiresCourseRedo = false,
                status = "REPROVADO",
                updatedAt = finishedAt,
                syncStatus = "PENDING_UPDATE"
            )
        }
        // The student is saved before documents and logs, so the later branches read the post-exam
        // state from updatedStudent.
        db.studentDao().update(updatedStudent)

        // An ID card is generated for every outcome, while the certificate is generated only on
        // approval.
        generateAndSaveDigitalIdCard(updatedStudent, savedAttempt)
        if (approved) generateAndSaveCertificate(updatedStudent, savedAttempt, config)
        val outcome = when {
            approved -> "APROVADO"
            updatedStudent.requiresCourseRedo -> "REPROVADO – LIMITE DE TENTATIVAS ATINGIDO (reinício automático para o Módulo 1, ciclo ${updatedStudent.studyCycle}; histórico preservado)"
            updatedStudent.needsProfessorExamRelease(finishedAt) -> {
                "REPROVADO (1ª reprovação — prova bloqueada até liberação do professor em APLICAR PROVA para 2ª tentativa)"
            }
            else -> "REPROVADO"
        }
        // The restart log is written only when the course was reset, and it comes before the
        // general exam log.
        if (updatedStudent.requiresCourseRedo) {
            logActivity(
                actorEmail, actorRole, "REINICIO_AUTOMATICO_CURSO",
                "Aluno ${student.studentCode} reprovou na nova tentativa no ciclo ${student.studyCycle}. Curso reiniciado automaticamente para o Módulo 1 (ciclo ${updatedStudent.studyCycle}) com histórico preservado."
            )
        }
        logActivity(
            actorEmail, actorRole, "PROVA_FINALIZADA",
            "Tentativa #$attemptNumber de ${student.studentCode}: $correct/$total ($scorePercent%) — $outcome."
        )
        val msg = when {
            approved -> "PARABÉNS! Você foi aprovado na Prova Oficial do Curso de Capelania ICBM."
            updatedStudent.requiresCourseRedo ->
                "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. " +
                    "Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."
            updatedStudent.needsProfessorExamRelease(finishedAt) -> updatedStudent.examBlockedMessage(finishedAt)
            else -> ""
        }
        // Failed attempts also return Success because the attempt was recorded. msg is empty when
        // no branch above applies.
        return ActionResult.Success(savedAttempt, msg)
    }

    /*
     * Keeps a student's digital ID card in the local database in step with an exam attempt. The one
     * method reads the student's cards, reuses or derives an auth code, builds the card, renders its
     * PDF and then updates, inserts or replaces rows, marking each with a sync status. The PDF is
     * rendered from the finished card before saving, so the stored path belongs to the saved data.
     */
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
            attemptId = attempt.id,
            studentCode = student.studentCode,
            studentName = student.fullName,
            cpf = student.cpf,
            institutionName = student.institutionName,
            ecclesiasticalRole = student.ecclesiasticalRole,
            photoPath = student.photoPath,
            authCode = authCode,
            statusLabel = statusLabel,
            approved = attempt.approved,
            issuedAt = existingCardToUpdate?.issuedAt ?: attempt.finishedAt,
            validUntil = student.expiresAt,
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

    /*
     * Keeps one certificate per student in the local database. It builds the record, renders its PDF,
     * and then either updates the stored row or replaces all stored rows. When a certificate already
     * exists, its auth code, id and dates are reused; otherwise they come from the exam attempt. The
     * status tells whether the saved row is an update or a new creation.
     */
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
            maskedCpf = BrazilianValidators.maskCpfPartial(student.cpf),
            courseName = config.courseName,
            workloadHours = 60, // Carga horária padrão
            authCode = authCode,
            signerName = safeSignerName,
            signerRole = safeSignerRole,
            completedAt = existingCert?.completedAt ?: attempt.finishedAt, // Manter data original de conclusão
            issuedAt = existingCert?.issuedAt ?: attempt.finishedAt, // Manter carimbo original de emissão
            verificationUrl = verificationUrl,
            syncStatus = "PENDING_UPDATE"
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
            db.certificateDao().insert(updatedCert.copy(id = 0, syncStatus = "PENDING_CREATE"))
        }
    }

    /**
     * Every database and PDF step runs on the IO dispatcher, so callers may invoke it from the main
     * thread; reads and writes across the card and certificate DAOs are separate calls with no
     * enclosing transaction shown.
     */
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
                attemptId = latestAttempt?.id ?: 0L,
                studentCode = student.studentCode,
                studentName = student.fullName,
                cpf = student.cpf,
                institutionName = student.institutionName,
                ecclesiasticalRole = student.ecclesiasticalRole,
                photoPath = student.photoPath,
                authCode = authCode,
                statusLabel = targetClassLabel,
                approved = isApproved,
                issuedAt = student.enrolledAt,
                validUntil = student.expiresAt,
                verificationUrl = "https://docs-verify.example/verificar.php?tipo=carteirinha&codigo=$authCode",
                syncStatus = "PENDING_CREATE"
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
                studentName = student.fullName,
                cpf = student.cpf,
                institutionName = student.institutionName,
                ecclesiasticalRole = student.ecclesiasticalRole,
                photoPath = student.photoPath ?: keep.photoPath,
                statusLabel = targetClassLabel,
                approved = isApproved,
                validUntil = student.expiresAt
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
            // Falls back to a default config when none is stored.
            val settings = db.courseConfigDao().getConfig() ?: CourseConfigEntity()
            if (existingCerts.isEmpty()) {
                // The issue time also feeds the authenticity hash, so the certificate code depends
                // on when the attempt finished.
                val issuedAt = latestAttempt?.finishedAt ?: student.updatedAt
                val authCode = "ICBM-CERT-" + PasswordHasher.sha256Short(student.studentCode + "-CERT-" + issuedAt)

                val newCert = CertificateEntity(
                    studentId = student.id,
                    attemptId = latestAttempt?.id ?: 0L,
                    studentCode = student.studentCode,
                    studentName = student.fullName,
                    maskedCpf = BrazilianValidators.maskCpfPartial(student.cpf),
                    courseName = settings.courseName,
                    workloadHours = 60, // Carga horária padrão
                    authCode = authCode,
                    signerName = settings.authorizedSignerName.ifBlank { "Pr. Marcos Almeida Teixeira" },
                    signerRole = settings.authorizedSignerRole.ifBlank { "Diretoria Acadêmica - ICBM" },
                    issuedAt = issuedAt,
                    completedAt = issuedAt,
                    verificationUrl = "https://docs-verify.example/verificar.php?tipo=certificado&codigo=$authCode",
                    syncStatus = "PENDING_CREATE"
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
                    studentName = student.fullName,
                    maskedCpf = BrazilianValidators.maskCpfPartial(student.cpf),
                    workloadHours = 60,
                    signerName = settings.authorizedSignerName.ifBlank { "Pr. Marcos Almeida Teixeira" }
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

    /*
     * Keeps digital ID card and certificate rows in step with their photos and generated PDF files.
     * Making a card PDF first calls the photo resolver, which rereads the stored card and its student,
     * saves a valid photo on that card and its sibling cards, and returns the student's photo to the
     * generator. Each PDF path is written back only when it differs from the stored one. Certificate
     * PDFs need the PRINT_CERTIFICATES permission and are logged.
     */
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

    /*
     * Keeps the app's activity log and checks student-registration input. logActivity writes one row
     * through the activity-log DAO, and generateUniqueStudentCode draws random codes, asking the
     * student DAO whether each is already taken. validateRegistrationFields sits in the companion, so
     * it needs no database and can run before any write. It returns a map from field key to a
     * Portuguese message, and an empty map means every check passed.
     */
    suspend fun logActivity(actorEmail: String, actorRole: String, action: String, details: String) {
        // Only these four fields are set by name, so any other column keeps the entity's own
        // default.
        db.activityLogDao().insert(
            ActivityLogEntity(actorEmail = actorEmail, actorRole = actorRole, action = action, details = details)
        )
    }

    // --- Helpers ---

    private suspend fun generateUniqueStudentCode(): String {
        val random = SecureRandom()
        repeat(10) {
            // nextInt(899999) yields 0..899998, so n spans 100000..999998 and always has six
            // digits; for example, a draw of 0 gives ICBM-100000.
            val n = random.nextInt(899999) + 100000
            val code = "ICBM-$n"
            // A code is returned only when the student DAO finds no student with it. After ten
            // taken codes the loop ends and the timestamp fallback below is used.
            if (db.studentDao().getByCode(code) == null) return code
        }
        // Fallback once every random attempt collided with an existing code.
        return "ICBM-${System.currentTimeMillis() % 1_000_000}"
    }
}
