/*
 * Holds the route strings shared by navigation and its callers, so each screen is named by one
 * constant; all are fixed names except the two patterns below.
 */
package com.example

object Routes {
    const val LOGIN = "login"
    const val SPLASH = "splash"
    const val REGISTER_STUDENT = "register_student"
    const val ACTIVATE_COURSE = "activate_course"

    // ── Professor
    const val PROFESSOR_HOME = "professor_home"
    const val INTERCESSOR_HOME = "intercessor_home"
    const val SYNC_CENTER = "sync_center"

    // ── Admin / Super Admin ────────────────────────────────────────────────
    const val SUPERADMIN_HOME = "superadmin_home"
    const val FORCE_CHANGE_PASSWORD = "force_change_password"
    const val DIGITAL_CARDS      = "digital_cards"
    const val QUESTION_BANK      = "question_bank"
    /**
     * Module and exam routes are patterns: the braced segment is an argument slot, so callers
     * navigate with an id in its place, such as module/7.
     */
    const val MODULE_DETAIL = "module/{moduleId}"
    const val EXAM    = "exam/{studentId}"
    const val STUDENTS       = "students"
    const val REPORTS        = "reports"
    const val ACTIVITY_LOGS  = "activity_logs"
    const val CERTIFICATES   = "certificates"
    const val EXAM_RESULTS   = "exam_results"
}
