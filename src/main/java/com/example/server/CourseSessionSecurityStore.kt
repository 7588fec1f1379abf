/*
 * Keeps the active session code, its rotating access token and its alternative validation code in
 * a private SharedPreferences file. It also keeps sets of revoked codes, revoked tokens, codes
 * whose closure still has to be reported remotely, and pending module-release ids. activateSession
 * writes the active trio, closeCurrentSession moves it into the revoked and pending sets, and the
 * is*Revoked checks read those sets. Every public method locks the instance, so each
 * read-copy-modify-write of a set runs as one step within this object.
 */
package com.example.server

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Armazena a turma activa, o token rotativo de acesso (persistido) e as revogações.
 */
class CourseSessionSecurityStore(context: Context) {

    /**
     * Uses the application context, so the store keeps no reference to an Activity; MODE_PRIVATE
     * restricts the file to this app.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val random = SecureRandom()

    @Synchronized
    fun getActiveSessionCode(): String? =
        prefs.getString(KEY_ACTIVE_CODE, null)?.takeIf { it.isNotBlank() }

    @Synchronized
    fun getActiveAccessToken(): String? =
        prefs.getString(KEY_ACTIVE_TOKEN, null)?.takeIf { it.isNotBlank() }

    @Synchronized
    fun getActiveAlternativeValidationCode(): String? =
        prefs.getString(KEY_ACTIVE_ALT_CODE, null)?.takeIf { it.isNotBlank() }

    @Synchronized
    fun generateFreshAlternativeValidationCode(): String {
        val chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        val sb = StringBuilder(6)
        repeat(6) { sb.append(chars[random.nextInt(chars.length)]) }
        return sb.toString()
    }

    /**
     * Always returns FIXED_SESSION_CODE, so repeated activations with it count as the same session
     * and keep their alternative code.
     */
    @Synchronized
    fun generateFreshSessionCode(): String = FIXED_SESSION_CODE

    /**
     * Activa a turma [sessionCode]; usa [forcedToken] se não estiver vazio nem revogado, senão gera um novo.
     * O código alternativo é mantido se a turma não mudou.
     */
    @Synchronized
    fun activateSession(sessionCode: String, forcedToken: String? = null): String {
        // Revoked tokens are read first, so a forcedToken already in the revoked set falls through
        // to a freshly generated token.
        val revokedTokens = getRevokedTokensMutable()
        val accessToken = forcedToken?.takeIf { it.isNotBlank() && it !in revokedTokens }
            ?: generateUniqueAccessToken()
        val previousCode = prefs.getString(KEY_ACTIVE_CODE, null)
        val previousAlt = prefs.getString(KEY_ACTIVE_ALT_CODE, null)?.takeIf { it.isNotBlank() }
        // The alternative code survives only when the same session code is activated again and one
        // was stored; a different code, or none stored, yields a new six-character code.
        val altCode = if (previousCode == sessionCode && previousAlt != null) {
            previousAlt
        } else {
            generateFreshAlternativeValidationCode()
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads in this process already see the new values.
        prefs.edit()
            .putString(KEY_ACTIVE_CODE, sessionCode)
            .putString(KEY_ACTIVE_TOKEN, accessToken)
            .putString(KEY_ACTIVE_ALT_CODE, altCode)
            .apply()
        return accessToken
    }

    /**
     * Fecha turma actual, marca como revogadas e regista aviso pendente para enviar ao servidor do professor.
     * A turma fixa nunca é revogada.
     */
    @Synchronized
    fun closeCurrentSession(extraSessionCode: String? = null, extraToken: String? = null) {
        val active = prefs.getString(KEY_ACTIVE_CODE, null)?.takeIf { it.isNotBlank() }
        val token = prefs.getString(KEY_ACTIVE_TOKEN, null)?.takeIf { it.isNotBlank() }
        val revoked = getRevokedCodesMutable()
        val revokedTokens = getRevokedTokensMutable()
        val pending = getPendingClosuresMutable()

        // The current code and an optional extra one are both handled; blanks are dropped, and the
        // fixed code, compared ignoring case, is neither revoked nor queued for remote closure.
        listOfNotNull(active, extraSessionCode?.takeIf { it.isNotBlank() })
            .forEach { code ->
                if (!code.equals(FIXED_SESSION_CODE, ignoreCase = true)) {
                    revoked.add(code)
                    pending.add(code)
                }
            }
        // Tokens are revoked even when the code is the fixed one, so closing always invalidates
        // the current token.
        listOfNotNull(token, extraToken?.takeIf { it.isNotBlank() })
            .forEach { revokedTokens.add(it) }

        // Active entries are removed and the three sets written in one editor, so they change
        // together.
        prefs.edit()
            .remove(KEY_ACTIVE_CODE)
            .remove(KEY_ACTIVE_TOKEN)
            .remove(KEY_ACTIVE_ALT_CODE)
            .putStringSet(KEY_REVOKED_CODES, revoked)
            .putStringSet(KEY_REVOKED_TOKENS, revokedTokens)
            .putStringSet(KEY_PENDING_CLOSURES, pending)
            .apply()
    }

    /** [sessionCode] vazio nunca é considerado revogado. */
    @Synchronized
    fun isSessionCodeRevoked(sessionCode: String?): Boolean {
        // Input is trimmed, so " ICBM-8161 " still matches the fixed code and is never blocked.
        val code = sessionCode?.trim().orEmpty()
        if (code.isEmpty()) return false
        // Não bloquear a turma fixa.
        if (code.equals(FIXED_SESSION_CODE, ignoreCase = true)) return false
        return code in getRevokedCodesMutable()
    }

    @Synchronized
    fun isAccessTokenRevoked(token: String?): Boolean {
        // A null or blank token counts as not revoked, matching the session-code check.
        val trimmedToken = token?.trim().orEmpty()
        if (trimmedToken.isEmpty()) return false
        return trimmedToken in getRevokedTokensMutable()
    }

    /**
     * Both checks take the same lock again, which is allowed because synchronized locks are
     * reentrant.
     */
    @Synchronized
    fun isTurmaOrTokenRevoked(sessionCode: String?, token: String?): Boolean =
        isSessionCodeRevoked(sessionCode) || isAccessTokenRevoked(token)

    @Synchronized
    fun getPendingRemoteClosures(): List<String> =
        getPendingClosuresMutable().toList()

    @Synchronized
    fun markRemoteClosureSynced(sessionCodes: Collection<String>) {
        if (sessionCodes.isEmpty()) return
        val pending = getPendingClosuresMutable()
        // Writes only when something was actually removed; codes not in the pending set are
        // ignored.
        if (pending.removeAll(sessionCodes.toSet())) {
            prefs.edit().putStringSet(KEY_PENDING_CLOSURES, pending).apply()
        }
    }

    @Synchronized
    fun markPendingModuleRelease(moduleId: Int) {
        // Only ids 1 to 3 are accepted; for example, 0 or 4 returns without writing. Ids are
        // stored as strings because SharedPreferences sets hold only strings.
        if (moduleId !in 1..3) return
        val set = getPendingModuleReleasesMutable()
        set.add(moduleId.toString())
        prefs.edit().putStringSet(KEY_PENDING_MODULE_RELEASES, set).apply()
    }

    @Synchronized
    fun getPendingModuleReleaseIds(): Set<Int> =
        getPendingModuleReleasesMutable().mapNotNull { it.toIntOrNull() }.filter { it in 1..3 }.toSet()

    @Synchronized
    fun clearPendingModuleReleaseIds(moduleIds: Collection<Int>) {
        if (moduleIds.isEmpty()) return
        val set = getPendingModuleReleasesMutable()
        // Ids are converted to strings to match the stored entries; nothing is written if none of
        // them matched.
        if (set.removeAll(moduleIds.map { it.toString() }.toSet())) {
            prefs.edit().putStringSet(KEY_PENDING_MODULE_RELEASES, set).apply()
        }
    }

    @Synchronized
    fun clearAllPendingModuleReleases() {
        prefs.edit().remove(KEY_PENDING_MODULE_RELEASES).apply()
    }

    @Synchronized
    fun clearAll() {
        // Removes every key, including revocations, so previously closed codes and tokens pass the
        // revocation checks again.
        prefs.edit().clear().apply()
    }

    // 18 bytes aleatórios em hexadecimal (36 caracteres).
    @Synchronized
    fun generateUniqueAccessToken(): String {
        val bytes = ByteArray(18)
        random.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, with a negative one such as -1 printed as
        // ff, so the length never varies.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Copies the stored set because the instance returned by getStringSet must not be modified; a
     * missing key gives an empty mutable set. The helpers are private and are called only from
     * synchronized methods.
     */
    private fun getRevokedCodesMutable(): MutableSet<String> =
        (prefs.getStringSet(KEY_REVOKED_CODES, emptySet()) ?: emptySet()).toMutableSet()

    private fun getRevokedTokensMutable(): MutableSet<String> =
        (prefs.getStringSet(KEY_REVOKED_TOKENS, emptySet()) ?: emptySet()).toMutableSet()

    private fun getPendingClosuresMutable(): MutableSet<String> =
        (prefs.getStringSet(KEY_PENDING_CLOSURES, emptySet()) ?: emptySet()).toMutableSet()

    private fun getPendingModuleReleasesMutable(): MutableSet<String> =
        (prefs.getStringSet(KEY_PENDING_MODULE_RELEASES, emptySet()) ?: emptySet()).toMutableSet()

    /**
     * The key names define the storage layout; renaming one leaves values saved earlier unread.
     */
    companion object {
        /** Código fixo da turma. */
        const val FIXED_SESSION_CODE = "ICBM-8161"

        private const val PREFS_NAME = "icbm_course_security_prefs"
        private const val KEY_ACTIVE_CODE = "active_session_code"
        private const val KEY_ACTIVE_TOKEN = "active_access_token"
        private const val KEY_ACTIVE_ALT_CODE = "active_alt_validation_code"
        private const val KEY_REVOKED_CODES = "revoked_session_codes"
        private const val KEY_REVOKED_TOKENS = "revoked_access_tokens"
        private const val KEY_PENDING_CLOSURES = "pending_remote_closures"
        private const val KEY_PENDING_MODULE_RELEASES = "pending_module_releases"
    }
}
