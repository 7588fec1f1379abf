/*
 * Registers a student: it checks who may register, validates the fields and refuses a second
 * record with the same CPF or e-mail, except that a matching resubmission returns the existing
 * record. Input is normalized once: the CPF is formatted and also reduced to digits, the e-mail is
 * lowercased and spaces are collapsed. The same values feed both the duplicate lookups and the new
 * entity. The insert is tried up to three times, and each try reads the row back by id to confirm
 * it. The later document check and activity log run inside runCatching, so their failures never
 * turn a saved student into an error.
 */
package com.example.data.repository

import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity

/**
 * Holds only the database handle; each step fetches its DAO from it when needed.
 */
class IcbmRepository(private val db: AppDatabase) {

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
                    preserveInput = true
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
                    isFirstAccess = true,
                    enrolledAt = nowMoment,
                    updatedAt = nowMoment,
                    officialPortalRegisteredAt = nowMoment,
                    subscriptionValidUntil = BrazilianValidators.oneYearFrom(nowMoment),
                    registeredByUsername = actorEmail,
                    isActive = true,
                    hasHealthInsuranceOrPlan = false,
                    hasSevereKnownDisease = false,
                    cursoEmFlowStatus = "EM_FORMACAO",
                    migrationCreatedAt = nowMoment,
                    migrationStatus = "PENDING_CREATE"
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
                        preserveInput = true // Duplicação por índice não deve apagar os dados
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
            technicalFailure = true // Falha técnica no salvamento local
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

}
