/*
 * Immutable snapshot of the course server's status, port, session credentials, client and learner
 * counts, geolocation requirement and location; every field has a default, so an idle state can be
 * built with no arguments.
 */
package com.example.server

data class CourseServerState(
    val isRunning: Boolean = false,
    val port: Int = 8080,
    /** Código da turma. Não autoriza API sozinho — exige também [accessToken]. Valor fixo: ICBM-8161. */
    val sessionCode: String = "",
    /** Chave de autorização rotativa, gerada aleatoriamente. */
    val accessToken: String = "",
    val professorEmail: String = "",
    val connectedClientsCount: Int = 0,
    val activeLearnersCount: Int = 0,
    val geoRequired: Boolean = false,
    val geoRadiusMeters: Int = 0,
    /** Código de 6 caracteres alfanuméricos para validação manual. */
    val alternativeValidationCode: String = "",
    val locationCity: String = "",
    val locationStateUf: String = ""
)
