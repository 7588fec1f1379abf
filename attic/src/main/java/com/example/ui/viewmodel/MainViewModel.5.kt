/*
 * Keeps the professor's remote slide presentation state in state flows and changes it through
 * SyncRepository calls launched in viewModelScope. Every server reply, whether from a refresh, a
 * toggle or a control command, passes through applyRemoteSlideStateDto, which normalizes it before
 * publishing. The flags _isTogglingSlide, _isCheckingSlideState and isSendingCommand keep
 * refreshes, toggles and control commands from overlapping. The session code is read from
 * localServer's state, and failures flagged requiresReauth are parked in _pendingRemoteReauth.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.UserEntity
import com.example.data.remote.SlideStateResponseDto
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: IcbmRepository
    private val syncRepository: SyncRepository
    val localServer: LocalCourseHttpServer

    /**
     * Volatile because coroutines read it; it is passed as professorSessionPassword on every
     * toggle and control call.
     */
    @Volatile
    private var inMemorySessionPassword: String? = null
    /**
     * Supplies the email and role; while it is null, toggle and control calls return at once and
     * refresh gets an empty email and stops.
     */
    private val _currentUser = MutableStateFlow<UserEntity?>(null)
    /**
     * Set from an Error with requiresReauth; its last argument is the requested active value for a
     * toggle and null for a control command.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    private val _remoteReauthError = MutableStateFlow<String?>(null)
    private val _isSlideActive = MutableStateFlow(false)
    private val _slideRemoteState = MutableStateFlow(ProfessorSlideRemoteState())
    private val _isCheckingSlideState = MutableStateFlow(false)
    private val _isTogglingSlide = MutableStateFlow(false)
    private val _slideError = MutableStateFlow<String?>(null)

    /**
     * Normalizes a reply. For activeModule 2, totalScreens 0, currentScreen 15 and a blank
     * indicator: total comes from totalScreensForModule(2), the screen is clamped into 1..total,
     * and the indicator is built by formatIndicator. For activeModule 5: module, total and screen
     * are 0, the indicator is empty and audio is "stopped".
     */
    private fun applyRemoteSlideStateDto(dto: SlideStateResponseDto?) {
        if (dto != null && dto.slideActive == true) {
            val rawMod = dto.activeModule
            val mod =
                rawMod.takeIf { it in 1..3 }
                    ?: 0
            val total =
                if (mod in 1..3) {
                    val reported = dto.totalScreens
                    if (reported > 0) {
                        reported
                    } else {
                        ProfessorSlideRemoteState.totalScreensForModule(mod)
                    }
                } else {
                    0
                }
            val cur =
                if (mod in 1..3 && total > 0) {
                    // coerceIn needs total >= 1, which the total > 0 guard ensures.
                    dto.currentScreen.coerceIn(1, total)
                } else {
                    0
                }
            val pres =
                if (mod in 1..3 && total > 0) {
                    dto.screenIndicator.takeIf { it.isNotBlank() } ?: ProfessorSlideRemoteState.formatIndicator(mod, cur)
                } else {
                    ""
                }
            val playback =
                if (mod in 1..3) {
                    // Lowercased first, so "PAUSED" is kept as "paused"; any value outside the
                    // three known states becomes "stopped".
                    val v = dto.audioState.lowercase()
                    if (v in setOf("playing", "paused", "stopped")) v else "stopped"
                } else {
                    "stopped"
                }
            _isSlideActive.value = true
            _slideRemoteState.value =
                ProfessorSlideRemoteState(
                    slideActive = true,
                    activeModule = mod,
                    currentScreen = cur,
                    totalScreens = total,
                    screenIndicator = pres,
                    audioState = playback,
                    fullscreenRequested = dto.fullscreenRequested,
                    controlSeq = dto.controlSeq,
                    isSendingCommand = false,
                )
        } else {
            // A null reply or slideActive that is not true resets everything to the inactive
            // default.
            _isSlideActive.value = false
            _slideRemoteState.value = ProfessorSlideRemoteState(slideActive = false)
        }
    }

    /**
     * Skips a blank email and does nothing while a toggle or control command is running, so a poll
     * cannot overwrite a newer command result.
     */
    fun refreshProfessorSlideState(email: String = _currentUser.value?.email.orEmpty(), reportError: Boolean = false) {
        val clean = email.trim().lowercase()
        if (clean.isBlank()) return
        if (_isTogglingSlide.value || _slideRemoteState.value.isSendingCommand) return
        viewModelScope.launch {
            // Checked again because a toggle or command may have started between the launch and
            // the moment the coroutine runs.
            if (_isTogglingSlide.value || _slideRemoteState.value.isSendingCommand) return@launch
            // The session code is read when the coroutine runs, not when the call is made.
            val activeSessionCode = (localServer.state.value).sessionCode
            _isCheckingSlideState.value = true
            try {
                when (val res = syncRepository.fetchProfessorSlideState(activeSessionCode)) {
                    is ActionResult.Success -> {
                        applyRemoteSlideStateDto(res.data)
                        _slideError.value = null
                    }
                    is ActionResult.Error -> {
                        // With reportError false, a failed query is silent and also clears any
                        // earlier slide error.
                        if (reportError) {
                            _slideError.value =
                                "Não foi possível consultar o estado do SLIDE agora: ${res.message}."
                        } else {
                            _slideError.value = null
                        }
                    }
                }
            } finally {
                // Runs even on exception or cancellation, so the checking flag cannot stay stuck.
                _isCheckingSlideState.value = false
            }
        }
    }

    fun clearSlideError() {
        _slideError.value = null
    }

    /**
     * Only a PROFESSOR may toggle. A null target flips the current value, so with the slide
     * active, null requests false.
     */
    fun toggleProfessorSlide(targetActive: Boolean? = null) {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Acesso restrito: somente o Professor pode gerenciar o SLIDE oficial.")
            return
        }
        // Refuses to start while a refresh is in flight, so the refresh result cannot land after
        // the toggle result.
        if (_isTogglingSlide.value || _isCheckingSlideState.value) return

        val desiredActive =
            when (targetActive) {
                null -> !_isSlideActive.value
                else -> targetActive
            }

        // Captured before launch, so the request uses the session code current at the time of the
        // click.
        val activeSessionCode = (localServer.state.value).sessionCode
        viewModelScope.launch {
            _isTogglingSlide.value = true
            _slideError.value = null
            try {
                val res =
                    syncRepository.toggleProfessorSlideState(
                        professorEmail = user.email,
                        active = desiredActive,
                        sessionCode = activeSessionCode,
                        professorSessionPassword = inMemorySessionPassword,
                    )
                when (res) {
                    is ActionResult.Success -> {
                        applyRemoteSlideStateDto(res.data)
                        _slideError.value = null
                        val act = if (res.data.slideActive) "SLIDE_ATIVADO" else "SLIDE_DESATIVADO"
                        repository.logActivity(user.email, user.role, act, res.message)
                        postFeedback(isError = false, res.message)
                    }
                    is ActionResult.Error -> {
                        // A failed activation marks the slide inactive locally. A failed
                        // deactivation calls refreshProfessorSlideState instead of assuming a
                        // state.
                        if (desiredActive) {
                            _isSlideActive.value = false
                            _slideRemoteState.value = ProfessorSlideRemoteState(slideActive = false)
                        } else {
                            refreshProfessorSlideState(user.email, false)
                        }
                        _slideError.value = res.message
                        // A reauth failure opens a pending reauth and clears the old reauth error
                        // instead of posting feedback; any other failure is shown as error
                        // feedback.
                        if (res.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(
                                    user.email,
                                    res.message,
                                    null,
                                    desiredActive,
                                )
                        } else {
                            postFeedback(isError = true, res.message)
                        }
                    }
                }
            } finally {
                _isTogglingSlide.value = false
            }
        }
    }

    /**
     * Shared path for all control commands: it checks role, busy flags and whether the slide is
     * active, then sends the command and applies the returned state.
     */
    private fun dispatchSlideControl(
        command: String,
        moduleId: Int? = null,
        screen: Int? = null,
        fullscreen: Boolean? = null,
    ) {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Acesso restrito: somente o Professor pode controlar o SLIDE oficial.")
            return
        }
        // A command already in flight or a toggle drops the new command instead of queuing it.
        if (_isTogglingSlide.value || _slideRemoteState.value.isSendingCommand) return
        if (!_isSlideActive.value) {
            _slideError.value =
                "Clique primeiro em ATIVAR SLIDE para habilitar os controles da apresentação."
            return
        }
        viewModelScope.launch {
            // Set before the network call; refreshProfessorSlideState skips while this flag is up.
            _slideRemoteState.value = _slideRemoteState.value.copy(isSendingCommand = true)
            _slideError.value = null
            try {
                val res =
                    syncRepository.sendProfessorSlideControlCommand(
                        professorEmail = user.email,
                        command = command,
                        moduleId = moduleId,
                        screen = screen,
                        fullscreenRequested = fullscreen,
                        professorSessionPassword = inMemorySessionPassword,
                    )
                when (res) {
                    is ActionResult.Success -> {
                        // Applying the reply also resets isSendingCommand, because the new state
                        // object carries false.
                        applyRemoteSlideStateDto(res.data)
                        _slideError.value = null
                        // The activity log prefers the screen indicator and falls back to the
                        // server message when the indicator is blank.
                        val detail = res.data.screenIndicator.ifBlank { res.message }
                        repository.logActivity(
                            user.email,
                            user.role,
                            "SLIDE_CONTROLE",
                            "Cmd=$command; $detail",
                        )
                    }
                    is ActionResult.Error -> {
                        // Cleared on the current state so that the module and screen already shown
                        // are kept.
                        _slideRemoteState.value = _slideRemoteState.value.copy(isSendingCommand = false)
                        _slideError.value = res.message
                        if (res.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(
                                    user.email,
                                    res.message,
                                    null,
                                    null,
                                )
                        }
                    }
                }
            } finally {
                // Covers an exception or cancellation from the repository call, when neither
                // branch ran.
                if (_slideRemoteState.value.isSendingCommand) {
                    _slideRemoteState.value = _slideRemoteState.value.copy(isSendingCommand = false)
                }
            }
        }
    }

    fun selectSlideModule(moduleId: Int) {
        // Module ids outside 1..3 are ignored; selecting a module always starts at screen 1.
        if (moduleId !in 1..3) return
        dispatchSlideControl(command = "select_module", moduleId = moduleId, screen = 1)
    }

    fun navigateSlidePrevious() {
        val st = _slideRemoteState.value
        // Navigation needs an active slide with a module in 1..3; otherwise it only sets a hint in
        // the slide error.
        if (!st.slideActive || (st.activeModule !in 1..3)) {
            _slideError.value = "Selecione um módulo (Módulo 1, 2 ou 3) antes de navegar pelas telas."
            return
        }
        // Already on the first screen, so no command is sent.
        if (st.currentScreen <= 1) return
        dispatchSlideControl("prev_screen")
    }

    fun navigateSlideNext() {
        val st = _slideRemoteState.value
        if (!st.slideActive || (st.activeModule !in 1..3)) {
            _slideError.value = "Selecione um módulo (Módulo 1, 2 ou 3) antes de navegar pelas telas."
            return
        }
        // A total of 0 means the count is unknown, so next is still sent; at total 10 and screen
        // 10 nothing is sent.
        if (st.totalScreens > 0 && st.currentScreen >= st.totalScreens) return
        dispatchSlideControl("next_screen")
    }

    /**
     * Play and fullscreen rely only on the checks in dispatchSlideControl, with no module or
     * screen checks of their own.
     */
    fun toggleSlidePlayback() {
        dispatchSlideControl("toggle_play")
    }

    fun triggerSlideFullscreen() {
        dispatchSlideControl("fullscreen")
    }

}
