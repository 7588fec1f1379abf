/*
 * Describes where a professor may activate courses, checked either by city and UF alone or by a
 * GPS radius around a street address. The mode comes from validationMode when it names a known
 * mode, and is otherwise inferred from whether street and number are filled. Readiness and the
 * summary text both go through that resolved mode. Readiness needs a valid UF and a city/UF pair
 * that BrazilianCityDirectory does not flag as a mismatch. Radius mode also needs address fields
 * and coordinates in range.
 */
package com.example.core.util

data class ProfessorLocationConfig(
    val professorEmail: String,
    val cep: String,
    val street: String,
    val number: String,
    val neighborhood: String,
    val city: String,
    val stateUf: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    val updatedAt: Long = System.currentTimeMillis(),
    /** Vazio ou desconhecido — deduz a partir do endereço salvo. */
    val validationMode: String = ""
) {
    /**
     * An explicit mode wins after trim and uppercase, so "raio_gps" counts as radius mode. With an
     * empty or unknown mode, street "Rua A" plus number "10" gives RAIO_GPS, and a blank number
     * falls back to CIDADE_UF.
     */
    fun effectiveValidationMode(): String = when {
        validationMode.trim().uppercase() == MODE_CIDADE_UF -> MODE_CIDADE_UF
        validationMode.trim().uppercase() == MODE_RAIO_GPS -> MODE_RAIO_GPS
        street.isNotBlank() && number.isNotBlank() -> MODE_RAIO_GPS
        else -> MODE_CIDADE_UF
    }

    fun isCityUfMode(): Boolean = effectiveValidationMode() == MODE_CIDADE_UF

    /**
     * A coordinate within 0.0001 of zero on either axis is rejected as unset. The store reads
     * missing coordinates as 0.0. The radius must be 1 to 50000 meters inclusive.
     */
    fun hasValidCoordinates(): Boolean =
        kotlin.math.abs(latitude) > 0.0001 &&
            kotlin.math.abs(longitude) > 0.0001 &&
            kotlin.math.abs(latitude) <= 90.0 &&
            kotlin.math.abs(longitude) <= 180.0 &&
            radiusMeters in 1..50_000

    /**
     * Only a Mismatch result from validateCityUfPair blocks activation. City/UF mode needs no
     * address or coordinates.
     */
    fun isReadyForCourseActivation(): Boolean {
        val normalizedUf = stateUf.trim().uppercase()
        if (professorEmail.isBlank()) return false
        if (city.isBlank() || !BrazilianValidators.isValidUf(normalizedUf)) return false
        if (BrazilianCityDirectory.validateCityUfPair(city, normalizedUf) is CityUfValidation.Mismatch) {
            return false
        }
        if (isCityUfMode()) return true
        return street.isNotBlank() &&
            number.isNotBlank() &&
            neighborhood.isNotBlank() &&
            hasValidCoordinates()
    }

    /**
     * In city/UF mode with no street, this gives e.g. "Recife/PE • Liberação por Cidade e UF".
     * Otherwise, street "Rua A", number "10", neighborhood "Centro" and radius 200 give "Rua A, 10
     * — Centro, Recife/PE • Raio: 200 metros".
     */
    fun formattedSummary(): String {
        val cityUf = "${city.trim()}/${stateUf.trim().uppercase()}"
        if (isCityUfMode() && street.isBlank()) {
            val cepPart = if (cep.isBlank()) "" else " • CEP $cep"
            return "$cityUf$cepPart • Liberação por Cidade e UF"
        }
        val addr = listOf(street.trim(), number.trim()).filter { it.isNotBlank() }.joinToString(", ")
        val bairro = if (neighborhood.isBlank()) ", " else " — ${neighborhood.trim()}, "
        val cepPart = if (cep.isBlank()) "" else " • CEP $cep"
        val modeHint = if (isCityUfMode()) " • Cidade/UF" else " • Raio: $radiusMeters metros"
        return "$addr$bairro$cityUf$cepPart$modeHint"
    }

    /**
     * The store saves these strings, so changing them changes how saved configs resolve their
     * mode.
     */
    companion object {
        const val MODE_CIDADE_UF = "CIDADE_UF"
        const val MODE_RAIO_GPS = "RAIO_GPS"
    }
}
