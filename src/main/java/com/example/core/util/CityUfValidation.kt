/*
 * Result of checking a city against a UF: an exact match, the wrong UF with the expected ones,
 * several candidates, or an unknown city.
 */
package com.example.core.util

sealed class CityUfValidation {
    data class ExactMatch(val matchedEntry: CityUfEntry) : CityUfValidation()
    data class Mismatch(
        val city: String,
        val providedUf: String,
        val expectedUfs: List<String>,
    ) : CityUfValidation()

    data class Ambiguous(val candidates: List<CityUfEntry>) : CityUfValidation()
    data object UnknownCity : CityUfValidation()
}
