/*
 * Defines a fixed set of admin permission keys with Portuguese labels and converts between a JSON
 * object of key-to-boolean flags and a map. Only keys in ALL_KEYS survive parseMap and
 * serializeMap. hasPermission reads the parsed map for ADMINISTRADOR users, while SUPERADMIN
 * passes every check.
 */
package com.example.data.local

import org.json.JSONObject

object AdminPermissions {
    const val VIEW_STUDENTS = "VIEW_STUDENTS"
    const val EDIT_STUDENTS = "EDIT_STUDENTS"
    const val DELETE_STUDENTS = "DELETE_STUDENTS"
    const val MANAGE_PROFESSOR = "MANAGE_PROFESSOR"
    const val VIEW_REPORTS = "VIEW_REPORTS"
    const val VIEW_LOGS = "VIEW_LOGS"
    const val MANAGE_BACKUPS = "MANAGE_BACKUPS"
    const val SYNC_MYSQL = "SYNC_MYSQL"
    const val VIEW_CERTIFICATES = "VIEW_CERTIFICATES"
    const val VIEW_CARDS = "VIEW_CARDS"
    const val DOWNLOAD_CARDS = "DOWNLOAD_CARDS"
    const val PRINT_CERTIFICATES = "PRINT_CERTIFICATES"

    /**
     * Membership of this list defines what parseMap reads and serializeMap writes; a key missing
     * here is dropped on every round trip.
     */
    val ALL_KEYS: List<String> = listOf(
        VIEW_STUDENTS,
        EDIT_STUDENTS,
        DELETE_STUDENTS,
        MANAGE_PROFESSOR,
        VIEW_REPORTS,
        VIEW_LOGS,
        MANAGE_BACKUPS,
        SYNC_MYSQL,
        VIEW_CERTIFICATES,
        VIEW_CARDS,
        DOWNLOAD_CARDS,
        PRINT_CERTIFICATES
    )

    /**
     * Insertion order is kept for display, which puts PRINT_CERTIFICATES before the card entries,
     * unlike ALL_KEYS.
     */
    val LABELS: Map<String, String> = linkedMapOf(
        VIEW_STUDENTS to "Consultar alunos",
        EDIT_STUDENTS to "Editar dados de alunos",
        DELETE_STUDENTS to "Excluir registros de alunos",
        MANAGE_PROFESSOR to "Gerenciar contas de professores e intercessores",
        VIEW_REPORTS to "Consultar relatórios e resultados",
        VIEW_LOGS to "Auditar logs de segurança e atividades",
        MANAGE_BACKUPS to "Gerenciar backups e integridade",
        SYNC_MYSQL to "Executar sincronização MySQL",
        VIEW_CERTIFICATES to "Visualizar certificados",
        PRINT_CERTIFICATES to "Baixar / Imprimir PDF de certificados",
        VIEW_CARDS to "Visualizar carteirinhas digitais",
        DOWNLOAD_CARDS to "Baixar PDF de carteirinhas"
    )

    /**
     * Null, blank or malformed JSON yields an empty map; otherwise every known key is present,
     * false when absent or not readable as a boolean.
     */
    fun parseMap(json: String?): Map<String, Boolean> {
        if (json.isNullOrBlank()) return emptyMap()
        return runCatching {
            val obj = JSONObject(json)
            ALL_KEYS.associateWith { obj.optBoolean(it, false) }
        }.getOrElse { emptyMap() }
    }

    /**
     * Always writes every known key, so a map holding only VIEW_LOGS to true comes out with eleven
     * false entries beside it.
     */
    fun serializeMap(map: Map<String, Boolean>): String {
        val obj = JSONObject()
        ALL_KEYS.forEach { key ->
            obj.put(key, map[key] == true)
        }
        return obj.toString()
    }

    fun fullAccessJson(): String {
        val all = ALL_KEYS.associateWith { true }
        return serializeMap(all)
    }

    fun hasPermission(user: UserEntity?, key: String): Boolean {
        // Blocked users are refused before the role check, so even SUPERADMIN gets false; any
        // other role also gets false.
        if (user == null || user.isBlocked) return false
        return when (user.role) {
            "SUPERADMIN" -> true
            "ADMINISTRADOR" -> parseMap(user.permissionsJson)[key] == true
            else -> false
        }
    }

    fun isGovernanceRole(role: String): Boolean =
        role == "SUPERADMIN" || role == "ADMINISTRADOR"
}
