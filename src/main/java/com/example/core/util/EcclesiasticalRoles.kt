/*
 * Holds a fixed, ordered list of Portuguese church role titles and two helpers that make a
 * free-text stored role work against that list. One helper builds the list of options to choose
 * from, and the other maps a value onto its official spelling. Both trim the input and compare
 * ignoring case, so they agree on which values count as official.
 */
package com.example.core.util

object EcclesiasticalRoles {
    /**
     * Callers get entries in exactly this order. Matching against them ignores case.
     */
    val OFFICIAL_OPTIONS = listOf(
        "Membro",
        "Pastor",
        "Pastora",
        "Evangelista",
        "Presbítero",
        "Presbítera",
        "Diácono",
        "Diaconisa",
        "Missionário",
        "Missionária",
        "Obreiro",
        "Obreira",
        "Apóstolo",
        "Apóstola",
        "Profeta",
        "Profetisa",
        "Cooperador",
        "Cooperadora",
        "Bispo",
        "Bispa",
        "Arcebispo",
        "Arcebispa",
        "Reverendo",
        "Reverenda",
        "Ministro",
        "Ministra",
        "Capelão",
        "Capelã",
        "Músico",
        "Levita",
        "Regente",
        "Socorro",
        "Tesoureiro",
        "Secretário",
        "Intercessor",
        "Intercessora",
        "Conselheiro",
        "Conselheira",
        "Pregador",
        "Pregadora",
        "Superintendente",
        "Regente de Coral",
        "Líder de Ministério",
        "Líder de Departamento",
        "Missionário Itinerante",
        "Dirigente de Congregação",
        "Professor de Escola Bíblica",
        "Professora de Escola Bíblica",
        "Dirigente de Círculo de Oração",
        "Superintendente de Escola Bíblica"
    )

    /**
     * An unknown current value is put first so it stays selectable. For example, " Zelador "
     * yields ["Zelador", "Membro", ...]. "pastor" returns the list unchanged because it matches
     * "Pastor". Null or blank input returns the official list.
     */
    fun optionsIncluding(currentValue: String?): List<String> {
        val clean = currentValue?.trim().orEmpty()
        if (clean.isBlank()) return OFFICIAL_OPTIONS
        return if (OFFICIAL_OPTIONS.any { it.equals(clean, ignoreCase = true) }) {
            OFFICIAL_OPTIONS
        } else {
            listOf(clean) + OFFICIAL_OPTIONS
        }
    }

    /**
     * A case-insensitive match returns the official spelling, so "bispo" becomes "Bispo". Anything
     * else comes back trimmed, as typed. Null or blank input becomes an empty string.
     */
    fun normalizeOrKeep(currentValue: String?): String {
        val clean = currentValue?.trim().orEmpty()
        if (clean.isBlank()) return ""
        return OFFICIAL_OPTIONS.firstOrNull { it.equals(clean, ignoreCase = true) } ?: clean
    }
}
