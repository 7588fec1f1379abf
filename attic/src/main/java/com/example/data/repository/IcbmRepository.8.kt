/*
 * Checks a student's self-edited profile and saves it through the Room-style database. The update
 * method trims the input, validates every field and collects every failure before it writes
 * anything. On success it copies the stored student with the new values and saves it. It then
 * records an activity entry that uses the same timestamp. A second path checks the registration
 * fields and turns any failures into one general message.
 */
package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity

/**
 * Every operation reads and writes through db, so all DAO calls share that one database instance.
 */
class IcbmRepository(
    private val db: AppDatabase
) {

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
        if (current.isStudentBlocked()) {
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

        // A single timestamp feeds both registrationDate and the logged time, so the two always
        // match.
        val now = System.currentTimeMillis()
        // copy keeps every field not listed here. Phone and CEP are checked in their trimmed form
        // but stored formatted, and status is always reset to PENDING_UPDATE.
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
            registrationDate = now,
            status = "PENDING_UPDATE"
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
}
