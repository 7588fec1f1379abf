/*
 * Drives the signed-in user's admin and audio screens from one set of shared services: a
 * database-backed repository, a sync repository layered on it, a local course HTTP server and a
 * shared audio manager. Each admin action reads the current user once, does nothing when there is
 * none, then calls the sync repository with the user's email in a coroutine and reports the
 * outcome through postFeedback. Some actions chain a follow-up step after success, such as
 * reloading backups or re-verifying integrity. Audio calls gather the bearer token, local server
 * session code and access token and hand them to the audio manager.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.CourseAudioPlayerManager
import com.example.audio.CourseAudioTrack
import com.example.data.local.AppDatabase
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity
import com.example.data.remote.RemoteSecurityLogDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // 1. Service Layers
    private val database = AppDatabase.getDatabase(application)
    /**
     * One repository instance feeds the sync repository, the local server and the token lookups in
     * the audio methods, so they all see the same stored data.
     */
    private val repository = IcbmRepository(database.icbmDao(), application)
    private val syncRepository = SyncRepository(repository)
    /**
     * Stays null until a user is set; every admin action below returns without launching anything
     * while it is null.
     */
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    private val _serverIntegrityFiles = MutableStateFlow<List<ServerIntegrityFileDto>>(emptyList())

    /**
     * Starts as true, so the integrity state reads as clean until a verification succeeds and
     * overwrites it.
     */
    private val _serverIntegrityClean = MutableStateFlow(true)

    private val _serverSecurityLogs = MutableStateFlow<List<RemoteSecurityLogDto>>(emptyList())

    // 2. Local course HTTP server and audio playback
    private val localServer = LocalCourseHttpServer(application, repository)
    private val audioManager = CourseAudioPlayerManager.getInstance(application)

    // 3. Config StateFlow
    val courseConfig = repository.courseConfig.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = CourseConfigEntity()
    )

    // ===========================
    // ADMIN: SERVER BACKUP & INTEGRITY
    // ===========================

    fun createServerBackup() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.createServerBackup(user.email)
            if (res is ActionResult.Success) {
                // A blank server message falls back to the fixed text, so success feedback is
                // never empty.
                postFeedback(false, res.message.ifBlank { "Snapshot MySQL criado e assinado no servidor." })
                // Reloads the backup list so the new snapshot shows up after it is created.
                loadServerBackups()
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun verifyServerIntegrity() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.verifyServerIntegrity(user.email)
            if (res is ActionResult.Success) {
                // Files and the clean flag are stored before feedback is posted, so the screen's
                // state matches the message.
                _serverIntegrityFiles.value = res.data.files
                _serverIntegrityClean.value = res.data.clean
                val msg = if (res.data.clean) {
                    "Integridade SHA-256 confirmada em todos os arquivos críticos do servidor!"
                } else {
                    "Atenção: ${res.data.issuesCount} arquivo(s) divergem do baseline SHA-256!"
                }
                // A divergence is posted as an error; with issuesCount 2 the message reports that
                // 2 files differ from the baseline.
                postFeedback(!res.data.clean, msg)
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun updateServerBaseline() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.updateServerBaseline(user.email)
            if (res is ActionResult.Success) {
                postFeedback(false, res.data)
                // Re-runs verification so the stored files and flag reflect the new baseline; it
                // reads the current user again and does nothing if the user was cleared meanwhile.
                verifyServerIntegrity()
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun restoreServerBackup(fileName: String) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.restoreServerBackup(user.email, fileName)
            if (res is ActionResult.Success) {
                postFeedback(false, res.data)
                // Pulls fresh data after a restore, since the server's contents have just changed.
                refreshFromServerSilently()
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun loadServerSecurityLogs() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.fetchRemoteSecurityLogs(user.email)
            if (res is ActionResult.Success) {
                // On an error the previous log list is kept and no feedback is posted.
                _serverSecurityLogs.value = res.data
            }
        }
    }

    // ===========================
    // AUDIO CONTROLS
    // ===========================

    fun selectAndPlayAudio(track: CourseAudioTrack) {
        val user = _currentUser.value
        val srv = localServer.state.value
        // The bearer is null when there is no user or no stored token; playback is still requested
        // with it.
        val bearer = user?.email?.let { repository.apiAuthStore.getToken(it) }
        // The base URL comes from courseConfig, which holds a default CourseConfigEntity until the
        // repository emits. The refresh lambda captures the user read above, not whoever is signed
        // in later.
        audioManager.playTrack(
            track = track,
            apiBaseUrl = courseConfig.value.apiBaseUrl,
            bearer = bearer,
            sessionCode = srv.sessionCode,
            deviceToken = srv.accessToken,
            refreshBearerForAudio = { refreshRemoteBearerForAudio(user) },
        )
    }

    fun playOrResumeModuleAudio(moduleId: Int) {
        val user = _currentUser.value
        val srv = localServer.state.value
        // Same inputs as track playback, but the manager picks or resumes the audio for the given
        // module id.
        val bearer = user?.email?.let { repository.apiAuthStore.getToken(it) }
        audioManager.playOrResumeForModule(
            moduleId = moduleId,
            apiBaseUrl = courseConfig.value.apiBaseUrl,
            bearer = bearer,
            sessionCode = srv.sessionCode,
            deviceToken = srv.accessToken,
            refreshBearerForAudio = { refreshRemoteBearerForAudio(user) },
        )
    }

}
