/*
 * Fixed display strings and minute count for the official course workload.
 */
package com.example.data.local

/** Carga horária oficial do curso. */
object CourseWorkload {
    const val OFFICIAL_DISPLAY = "1 hora"
    const val OFFICIAL_FULL = "1 hora"
    const val OFFICIAL_SHORT = "1 hora"
    const val OFFICIAL_MINUTES = 60
}
