/*
 * Saves one ProfessorLocationConfig per professor as a JSON string in private SharedPreferences.
 * The key is the email trimmed and lowercased, so lookups ignore case and surrounding spaces.
 * Saving trims fields, uppercases the UF and writes the resolved validation mode, so later loads
 * no longer depend on inference. Loading fills in defaults for missing fields and returns the
 * config only when it is ready for course activation. Writes use apply, so later reads through
 * these preferences see them at once while the disk write happens in the background.
 */
package com.example.core.util

import android.content.Context
import org.json.JSONObject

class ProfessorLocationStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("icbm_professor_locations", Context.MODE_PRIVATE)

    /**
     * Two emails that differ only in case share one entry.
     */
    private fun keyFor(email: String): String = "loc_${email.trim().lowercase()}"

    fun getForProfessor(email: String): ProfessorLocationConfig? {
        val key = email.trim().lowercase()
        if (key.isBlank()) return null
        val json = prefs.getString(keyFor(key), null) ?: return null
        // Unparseable JSON becomes null. A stored entry that fails isReadyForCourseActivation also
        // reads as null, though it stays in storage.
        return runCatching {
            val obj = JSONObject(json)
            // An absent radius reads as 50, and zero or a negative value becomes 1. A blank stored
            // email falls back to the lookup key. Missing coordinates read as 0.0 and so fail the
            // coordinate check.
            ProfessorLocationConfig(
                professorEmail = obj.optString("professorEmail", key).ifBlank { key },
                cep = obj.optString("cep", ""),
                street = obj.optString("street", ""),
                number = obj.optString("number", ""),
                neighborhood = obj.optString("neighborhood", ""),
                city = obj.optString("city", ""),
                stateUf = obj.optString("stateUf", ""),
                latitude = obj.optDouble("latitude", 0.0),
                longitude = obj.optDouble("longitude", 0.0),
                radiusMeters = obj.optInt("radiusMeters", 50).coerceAtLeast(1),
                updatedAt = obj.optLong("updatedAt", 0L),
                validationMode = obj.optString("validationMode", "")
            ).takeIf { it.isReadyForCourseActivation() }
        }.getOrNull()
    }

    fun saveForProfessor(config: ProfessorLocationConfig) {
        val key = config.professorEmail.trim().lowercase()
        // A config with a blank email is dropped without saving. Saving again under the same key
        // overwrites the earlier entry.
        if (key.isBlank()) return
        val json = JSONObject()
            .put("professorEmail", key)
            .put("cep", config.cep.trim())
            .put("street", config.street.trim())
            .put("number", config.number.trim())
            .put("neighborhood", config.neighborhood.trim())
            .put("city", config.city.trim())
            .put("stateUf", config.stateUf.trim().uppercase())
            .put("latitude", config.latitude)
            .put("longitude", config.longitude)
            .put("radiusMeters", config.radiusMeters)
            .put("updatedAt", config.updatedAt)
            .put("validationMode", config.effectiveValidationMode())
        prefs.edit().putString(keyFor(key), json.toString()).apply()
    }

    fun clearForProfessor(email: String) {
        val key = email.trim().lowercase()
        // A blank email is ignored, so nothing is removed.
        if (key.isBlank()) return
        prefs.edit().remove(keyFor(key)).apply()
    }
}
