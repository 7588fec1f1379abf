/*
 * Holds the professor's remote slide-control state and derives the screen label, audio flags and
 * navigation availability from it; the companion fixes the screen count per module so an indicator
 * can be built from just a module and screen number.
 */
package com.example.ui.viewmodel

data class ProfessorSlideRemoteState(
    val slideActive: Boolean = false,
    val activeModule: Int = 0,
    val currentScreen: Int = 0,
    val totalScreens: Int = 0,
    val screenIndicator: String = "",
    val audioState: String = "stopped",
    val fullscreenRequested: Boolean = false,
    val controlSeq: Long = 0L,
    val isSendingCommand: Boolean = false
) {
    val formattedIndicator: String
        get() = when {
            screenIndicator.isNotBlank() -> screenIndicator
            // Only modules 1 to 3 with screens get a computed label, and the screen is clamped, so
            // screen 0 of module 2 reads 1/13.
            activeModule in 1..3 && totalScreens > 0 -> {
                "Módulo $activeModule. ${currentScreen.coerceIn(1, totalScreens)}/$totalScreens"
            }
            else -> "Selecione um módulo"
        }

    val isPlayingAudio: Boolean
        get() = audioState.equals("playing", ignoreCase = true)

    val isPausedAudio: Boolean
        get() = audioState.equals("paused", ignoreCase = true)

    val canGoPrevious: Boolean
        get() = slideActive && activeModule in 1..3 && currentScreen > 1

    val canGoNext: Boolean
        get() = slideActive && activeModule in 1..3 && totalScreens > 0 && currentScreen < totalScreens

    companion object {
        fun totalScreensForModule(moduleId: Int): Int = when (moduleId) {
            1 -> 15
            2 -> 13
            3 -> 10
            else -> 0
        }

        fun formatIndicator(moduleId: Int, screen: Int): String {
            val total = totalScreensForModule(moduleId)
            if (total <= 0) return "Selecione um módulo"
            val safeScreen = screen.coerceIn(1, total)
            return "Módulo $moduleId. $safeScreen/$total"
        }
    }
}
