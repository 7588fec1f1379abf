package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.CourseAudioPlaybackState
import com.example.audio.CourseAudioPlayerManager
import com.example.audio.CourseAudioTrack
import com.example.audio.CourseAudioUiState
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkMonitor
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.RemoteSessionValidationResult
import com.example.data.repository.SyncRepository
import com.example.server.CourseServerState
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Connects the course audio player to the course's listeners, and raises a password prompt when
 * the remote session needs the password again. Playback controls go straight to the audio manager.
 * Each audio state is written to the local course server and, when allowed, sent on to the remote
 * service. A failure that needs a new login sets a single pending re-authentication request.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = IcbmRepository.getInstance(application)
    private val networkMonitor = NetworkMonitor(application)
    /**
     * The sync repository shares this ViewModel's repository and network monitor, so it sees the
     * same tokens and the same online status.
     */
    private val syncRepository = SyncRepository(application, repository, networkMonitor)
    val localServer = LocalCourseHttpServer.getInstance(application.applicationContext)
    /**
     * This ViewModel creates the audio manager and releases it in onCleared, so it must not be
     * used after the ViewModel is cleared.
     */
    private val audioManager = CourseAudioPlayerManager(application.applicationContext)

    /**
     * Held around each remote send, so a command's request finishes before the next one starts.
     */
    private val audioBroadcastMutex = Mutex()

    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    /**
     * Holds at most one prompt: each path sets it only when it is null, so a prompt already shown
     * keeps its email and message.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)

    /**
     * Reset to null each time a new prompt is raised, so an error from an earlier attempt never
     * appears under the new prompt.
     */
    private val _remoteReauthError = MutableStateFlow<String?>(null)

    /**
     * Volatile so that coroutines on other threads read the latest value when they pass it to
     * ensureValidRemoteSession and sendRemoteAudioCommand.
     */
    @Volatile
    private var inMemorySessionPassword: String? = null

    /**
     * Uses the given user, or the current user if none is given, and returns null if neither
     * exists. If the session needs re-authentication, it raises the prompt and returns null. Any
     * other outcome returns the token stored for that email.
     */
    private suspend fun refreshRemoteBearerForAudio(user: UserEntity?): String? {
        val u = user ?: _currentUser.value ?: return null
        // When offline, the stored token is returned without validation, because no remote check
        // is possible.
        return if (!networkMonitor.currentStatus().isOnline) {
            repository.getApiAuthStore().getToken(u.email)
        } else {
            when (syncRepository.ensureValidRemoteSession(u.email, inMemorySessionPassword)) {
                is RemoteSessionValidationResult.Authenticated -> repository.getApiAuthStore().getToken(u.email)
                is RemoteSessionValidationResult.NeedsReauth -> {
                    if (_pendingRemoteReauth.value == null) {
                        _remoteReauthError.value = null
                        _pendingRemoteReauth.value =
                            PendingRemoteReauth(
                                u.email,
                                "Confirme sua senha para liberar a reprodução e transmissão dos áudios.",
                                null,
                            )
                    }
                    null
                }
                else -> repository.getApiAuthStore().getToken(u.email)
            }
        }
    }

    fun pauseAudio() = audioManager.pause()

    fun resumeAudio() = audioManager.resume()

    fun stopAudio() = audioManager.stop(false)

    fun seekAudioTo(positionMs: Long) = audioManager.seekTo(positionMs)

    fun seekAudioBy(deltaMs: Long) = audioManager.seekBy(deltaMs)

    fun increaseAudioVolume() = audioManager.increaseVolume()

    fun decreaseAudioVolume() = audioManager.decreaseVolume()

    fun setAudioVolume(volume: Float) = audioManager.setVolume(volume)

    fun toggleAudioBroadcastEnabled() {
        val enabled = audioManager.toggleAudioEnabled()
        postFeedback(
            false,
            if (enabled) "Áudio ativado para transmissão aos alunos conectados."
            else "Áudio desativado. A reprodução foi interrompida para toda a turma.",
        )
    }

    private fun dispatchAudioBroadcast(
        state: CourseAudioUiState,
        command: String,
    ) {
        // LOADING is reported as PLAYING, so listeners treat a track that is still buffering as
        // started. ERROR is reported as STOPPED.
        val playbackLabel =
            when (state.playbackState) {
                CourseAudioPlaybackState.PLAYING,
                CourseAudioPlaybackState.LOADING -> "PLAYING"
                CourseAudioPlaybackState.PAUSED -> "PAUSED"
                CourseAudioPlaybackState.STOPPED,
                CourseAudioPlaybackState.ERROR -> "STOPPED"
            }
        val track = state.activeTrack
        // The local server is updated before the broadcast check, so it always gets the newest
        // state, even offline or for any role. Times are turned from ms into seconds: 90500 ms
        // becomes 90.5.
        localServer.updateBroadcastAudioState(
            audioEnabled = state.audioEnabled,
            moduleId = state.activeModuleId,
            trackId = track?.id.orEmpty(),
            trackTitle = track?.title.orEmpty(),
            relativePath = track?.relativePath.orEmpty(),
            command = command,
            playbackState = playbackLabel,
            positionSeconds = state.positionMs / 1000.0,
            durationSeconds = state.durationMs / 1000.0,
            volume = state.volume,
        )

        val serverState = localServer.state.value
        val user = _currentUser.value
        // Remote sending needs all of these: the device is online, the server is running with a
        // non-blank session code, and the user is a PROFESSOR or SUPERADMIN.
        val canBroadcast =
            networkMonitor.currentStatus().isOnline &&
                serverState.isRunning &&
                serverState.sessionCode.isNotBlank() &&
                user != null &&
                (user.role == "PROFESSOR" || user.role == "SUPERADMIN")

        if (!canBroadcast) return
        // The session is read now, so the coroutine uses this session code even if the server
        // state changes before the lock is free.
        val session = serverState

        viewModelScope.launch {
            // Remote audio commands are sent one at a time so they arrive in order.
            audioBroadcastMutex.withLock {
                val result =
                    syncRepository.sendRemoteAudioCommand(
                        bearerEmail = user.email,
                        sessionCode = session.sessionCode,
                        command = command,
                        audioEnabled = state.audioEnabled,
                        moduleId = state.activeModuleId,
                        trackId = track?.id.orEmpty(),
                        relativePath = track?.relativePath.orEmpty(),
                        positionSeconds = state.positionMs / 1000.0,
                        durationSeconds = state.durationMs / 1000.0,
                        volume = state.volume.toDouble(),
                        offlinePassword = inMemorySessionPassword,
                    )
                when (result) {
                    is ActionResult.Error -> {
                        // An error that needs re-authentication raises the prompt only if none is
                        // pending. If one is pending, the error falls through. Then only PLAY and
                        // SET_ENABLED failures show feedback, and failed pauses or seeks stay
                        // silent.
                        if (result.requiresReauth && _pendingRemoteReauth.value == null) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(user.email, result.message, null)
                        } else if (command == "PLAY" || command == "SET_ENABLED") {
                            postFeedback(
                                true,
                                "Áudio tocando no aparelho, mas falhou ao enviar para o Portal Web: ${result.message}",
                            )
                        }
                    }
                    is ActionResult.Success -> Unit
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the player resources that belong to this ViewModel once it is destroyed.
        audioManager.release()
    }
}
