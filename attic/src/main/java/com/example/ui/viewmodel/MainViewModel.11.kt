/*
 * Holds the professor's course-session state as observable flows and runs course activation. A
 * call to activateCourse checks the role and the network for the requested mode, then starts the
 * local server with the session code and a possibly reused token. It then starts the foreground
 * service, saves the session and logs the activation. Finally, when online, it syncs the session
 * remotely and turns the sync outcome into one feedback message. The activation mode, public URL
 * and portal flag are shared across calls, so a later activation sees what an earlier one left.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.data.local.UserEntity
import com.example.data.remote.ConnectionKind
import com.example.data.remote.NetworkMonitor
import com.example.data.repository.IcbmRepository
import com.example.server.CourseForegroundService
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val app: ChamarIcbmApp,
    private val repository: IcbmRepository,
    private val networkMonitor: NetworkMonitor,
    private val localServer: LocalCourseHttpServer,
    private val locationStore: ProfessorLocationStore
) : AndroidViewModel(app) {

    // 1. Session user state
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    /**
     * Public link for the session; activation clears it unless the running token is kept and the
     * portal is already enabled.
     */
    private val _publicSessionUrl = MutableStateFlow<String?>(null)
    private val _isWebPortalEnabled = MutableStateFlow(false)
    /**
     * Last chosen activation mode; it persists between calls and serves as the fallback when no
     * mode is passed.
     */
    private val _selectedActivationMode = MutableStateFlow<CourseActivationMode?>(null)
    private val _publicSessionSyncError = MutableStateFlow<String?>(null)
    private val _professorLocation = MutableStateFlow<ProfessorLocationConfig?>(null)
    private val _missingLocationDialogVisible = MutableStateFlow(false)

    /**
     * Activates the course: checks the user's role and network, then starts the
     * local server, saves the session and reports the outcome to the user.
     */
    fun activateCourse(preferredMode: CourseActivationMode?) {
        // With no signed-in user the call returns without any feedback.
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Permissão negada: somente o Professor pode ativar cursos.")
            return
        }

        val initialNet = networkMonitor.currentStatus()
        // Wi-Fi mode needs both a Wi-Fi connection and a non-blank local IPv4, because students
        // reach the local server through that address.
        if (preferredMode == CourseActivationMode.WIFI_LOCAL) {
            if (initialNet.connectionKind != ConnectionKind.WIFI) {
                postFeedback(
                    true,
                    "Rede Wi-Fi local indisponível no aparelho. Conecte-se a um roteador Wi-Fi ou toque em ATIVAR CURSO VIA 4G/5G."
                )
                return
            }
            if (initialNet.localIpv4.isNullOrBlank()) {
                postFeedback(
                    true,
                    "Rede Wi-Fi local indisponível no aparelho. Conecte-se a um roteador Wi-Fi ou toque em ATIVAR CURSO VIA 4G/5G."
                )
                return
            }
        }

        // The 4G/5G mode only checks that the device is online; the connection kind is not
        // checked.
        if (preferredMode == CourseActivationMode.PUBLIC_4G_5G && !initialNet.isOnline) {
            postFeedback(
                true,
                "Sem conexão com a internet para ativar o curso via 4G/5G. Ative seus dados móveis ou Wi-Fi e tente novamente."
            )
            return
        }

        // A null argument keeps the previously selected mode, which is then used when resolving
        // effectiveMode.
        if (preferredMode != null) {
            _selectedActivationMode.value = preferredMode
        }
        viewModelScope.launch {
            _missingLocationDialogVisible.value = false
            val savedLocation = locationStore.getForProfessor(user.email)
            _professorLocation.value = savedLocation
            val currentCfg = repository.getCourseConfig()

            // The same fixed code is forced on every activation, so the class code stays unchanged
            // across restarts.
            val sessionCode = "ICBM-8161"
            // The running session's token is reused only if the course is already active and the server is up
            val canKeepToken = currentCfg.courseActive && localServer.state.value.isRunning
            val reuseToken = if (canKeepToken) localServer.securityStore.activeAccessToken else null
            val newlyAssignedSessionCode = localServer.start(
                user.email,
                forcedCode = sessionCode,
                forcedToken = reuseToken,
                sessionLocation = savedLocation
            )
            val activeSessionCode = newlyAssignedSessionCode
            // The token is read after start, so it is the one the server is actually using,
            // whether reused or new.
            val activeAccessToken = localServer.state.value.accessToken
            // Network status is read again because it may have changed while the server started.
            val net = networkMonitor.currentStatus()

            // Resolution order is the argument, then the stored mode, then the network. For
            // example, with a null argument, no stored mode and Wi-Fi with an IPv4, the result is
            // WIFI_LOCAL; on mobile data or with no IPv4, it is PUBLIC_4G_5G.
            val effectiveMode = preferredMode
                ?: _selectedActivationMode.value
                ?: if (net.connectionKind == ConnectionKind.WIFI && net.localIpv4 != null) {
                    CourseActivationMode.WIFI_LOCAL
                } else {
                    CourseActivationMode.PUBLIC_4G_5G
                }
            _selectedActivationMode.value = effectiveMode

            if (!canKeepToken || !_isWebPortalEnabled.value) {
                _publicSessionUrl.value = null
                _isWebPortalEnabled.value = false
            }

            CourseForegroundService.start(app, activeSessionCode)

            // The URL saved here is whatever remains after the reset above, so it is often null at
            // this point.
            repository.saveCourseSessionState(
                active = true,
                code = activeSessionCode,
                professor = user.email,
                url = _publicSessionUrl.value
            )
            val activationMsg = "Curso ativado em modo " + (
                if (effectiveMode == CourseActivationMode.PUBLIC_4G_5G) "4G/5G (HTTPS)" else "Wi-Fi Local"
                ) + " (Turma $activeSessionCode)."
            repository.logActivity(
                user.email,
                user.role,
                "ATIVAR_CURSO",
                activationMsg
            )

            // Offline, the remote sync is skipped and the result is reported as not active, with
            // no error and no re-authentication needed.
            val loginSyncResult = if (!net.isOnline) {
                _isWebPortalEnabled.value = false
                _publicSessionUrl.value = null
                _publicSessionSyncError.value =
                    "Sem conexão com a internet. Conecte-se via Wi-Fi ou 4G/5G para liberar o link público."
                Triple(false, null, false)
            } else {
                syncActiveCourseSessionToServer(
                    sessionCode = activeSessionCode,
                    professorEmail = user.email,
                    accessToken = activeAccessToken,
                    promptReauthOnFailure = true
                )
            }

            val (remoteActive, remoteError, needsReauth) = loginSyncResult
            // A successful sync that leaves a non-blank public URL switches the mode to 4G/5G,
            // even if Wi-Fi was chosen.
            if (remoteActive && !_publicSessionUrl.value.isNullOrBlank()) {
                _selectedActivationMode.value = CourseActivationMode.PUBLIC_4G_5G
            }
            // Branch order sets priority: re-authentication, then a sync error, then public
            // success, then Wi-Fi (online or offline), then generic success, then offline.
            val feedbackMsg = when {
                needsReauth -> {
                    "Curso iniciado. Confirme sua senha para liberar o link público HTTPS (Wi-Fi e 4G/5G) no servidor portal-aulas.example."
                }
                remoteError != null -> {
                    remoteError.let { err ->
                        if (effectiveMode == CourseActivationMode.PUBLIC_4G_5G) {
                            "Não foi possível liberar o link público 4G/5G: $err"
                        } else {
                            "Curso ativado no Wi-Fi local, mas a sincronização do link público online falhou: $err"
                        }
                    }
                }
                effectiveMode == CourseActivationMode.PUBLIC_4G_5G && remoteActive -> {
                    "Curso ativado via 4G/5G! QR Code e link público HTTPS prontos para alunos em Wi-Fi ou 4G/5G, salvando direto no MySQL."
                }
                net.connectionKind == ConnectionKind.WIFI && net.localIpv4 != null -> {
                    if (remoteActive) {
                        "Curso ativado via Wi-Fi! QR Code e link público HTTPS liberados para alunos em Wi-Fi ou 4G/5G, salvando direto no MySQL."
                    } else {
                        // The offline Wi-Fi message builds the local link from the IPv4, the
                        // server port, the class code and the token.
                        val portInfo = localServer.state.value.port
                        "Curso ativado via Wi-Fi local offline (http://${net.localIpv4}:$portInfo/?turma=$activeSessionCode&token=$activeAccessToken). Os cadastros serão sincronizados com o MySQL assim que houver internet."
                    }
                }
                remoteActive -> "Curso ativado! QR Code e link público HTTPS prontos para alunos em Wi-Fi ou 4G/5G, salvando direto no MySQL."
                else -> {
                    "Curso ativado em modo offline local. Conecte-se à internet para liberar o link público para qualquer rede."
                }
            }
            // Feedback is marked as an error only when the sync failed and no re-authentication is
            // pending. A password prompt and every success path are reported as non-errors.
            postFeedback(!needsReauth && remoteError != null, feedbackMsg)
        }
    }
}
