/*
 * Looks up per-module study requirements by module id and formats second counts as clock-style
 * text. Each lookup uses the same rule: ids 1 and 2 get their own constants, and every other id,
 * including zero or negative ones, gets module 3's values.
 */
package com.example.data.local

/**
 * Required study time, displayed minimum minutes and screen counts per module.
 */
object ModuleStudyDurations {
    const val MODULE_1_SECONDS: Long = 0L
    const val MODULE_2_SECONDS: Long = 0L
    const val MODULE_3_SECONDS: Long = 0L

    const val MODULE_1_TOTAL_SCREENS: Int = 15
    const val MODULE_2_TOTAL_SCREENS: Int = 13
    const val MODULE_3_TOTAL_SCREENS: Int = 10

    const val MODULE_1_DISPLAY_MINUTES: Int = 0
    const val MODULE_2_DISPLAY_MINUTES: Int = 0
    const val MODULE_3_DISPLAY_MINUTES: Int = 0

    fun requiredSecondsFor(moduleId: Int): Long = when (moduleId) {
        1 -> MODULE_1_SECONDS
        2 -> MODULE_2_SECONDS
        else -> MODULE_3_SECONDS
    }

    fun requiredMinutesFor(moduleId: Int): Int =
        (requiredSecondsFor(moduleId) / 60L).toInt().coerceAtLeast(0)

    fun displayMinimumMinutesFor(moduleId: Int): Int = when (moduleId) {
        1 -> MODULE_1_DISPLAY_MINUTES
        2 -> MODULE_2_DISPLAY_MINUTES
        else -> MODULE_3_DISPLAY_MINUTES
    }

    fun totalScreensFor(moduleId: Int): Int = when (moduleId) {
        1 -> MODULE_1_TOTAL_SCREENS
        2 -> MODULE_2_TOTAL_SCREENS
        else -> MODULE_3_TOTAL_SCREENS
    }

    fun formatMmSs(totalSeconds: Long): String {
        // Negative input is clamped to zero, so -5 seconds formats as "00:00".
        val safe = totalSeconds.coerceAtLeast(0L)
        // For example, 125 seconds gives 2 minutes and 5 seconds, "02:05"; past 99 minutes, the
        // minutes field simply widens beyond two digits.
        val mins = safe / 60L
        val secs = safe % 60L
        return "%02d:%02d".format(mins, secs)
    }
}
