/*
 * Keeps the app's activity log and checks student-registration input. logActivity writes one row
 * through the activity-log DAO, and generateUniqueStudentCode draws random codes, asking the
 * student DAO whether each is already taken. validateRegistrationFields sits in the companion, so
 * it needs no database and can run before any write. It returns a map from field key to a
 * Portuguese message, and an empty map means every check passed.
 */
package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.ActivityLogEntity
import com.example.data.local.AppDatabase
import java.io.File
import java.security.SecureRandom

class IcbmRepository(private val db: AppDatabase) {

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

    companion object {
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

}
