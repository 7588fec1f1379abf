/*
 * Runs a professor's course actions in viewModelScope coroutines. Each action reads the signed-in
 * user, applies the change through IcbmRepository first, and involves SyncRepository only after
 * that local step succeeds. Module release and retake authorization then check NetworkMonitor and
 * either stop with an offline notice or push the change remotely, raising a PendingRemoteReauth
 * when the server demands new credentials. Exam application and final-exam authorization rely on
 * the silent sync alone.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkMonitor
import com.example.data.remote.RemoteSystemApi
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds one part of the MainViewModel class: the coroutine-driven actions that
// toggle module release, apply the exam, and authorize final exams and retakes for a student.
// Members used here but declared in other parts:
//   fun postFeedback(isError: Boolean, message: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val database = AppDatabase.getDatabase(application)
    private val repository = IcbmRepository(database)
    private val networkMonitor = NetworkMonitor(application)
    /**
     * This inline RemoteSystemApi answers every push with status "ok" and no synchronized ids, and
     * every pull with empty grades and courses.
     */
    private val syncRepository = SyncRepository(database, networkMonitor, object : RemoteSystemApi {
        override suspend fun pushRegistrations(payload: com.example.data.remote.RegistrationPushRequest) =
            com.example.data.remote.RegistrationPushResponse(status = "ok", synchronizedIds = emptyList())

        override suspend fun pullGrades(updatedSince: Long) =
            com.example.data.remote.GradesPullResponse(grades = emptyList(), courses = emptyList())
    })

    // Current signed user
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    /**
     * The actions shown here only reset this error to null, when they open a new reauthentication
     * request.
     */
    private val _remoteReauthError = MutableStateFlow<String?>(null)

    /**
     * Non-null while a remote call has asked the user to sign in again; it carries the user's
     * email and the server message.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)

    // Session password kept in memory only, used as fallback for remote calls.
    @Volatile private var inMemorySessionPassword: String? = null

/**
 * Does nothing when no user is signed in. The release is saved locally and marked pending before
 * any network check, so the change persists while offline or after a failed remote call.
 */
fun toggleModuleRelease(moduleId: Int, released: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.setModuleReleaseByProfessor(user, moduleId, released)
            if (result is ActionResult.Success) {
                // The releasedAt value from the local save is sent as clientTimestamp, so the
                // remote side gets the time of the local change.
                val timestamp = result.data.releasedAt
                syncRepository.markModuleReleasePending(moduleId)
                val networkStatus = networkMonitor.currentStatus()
                val isOnline = networkStatus.isOnline
                if (isOnline) {
                    // moduleId is passed as courseId, and the password fallback may be null when
                    // no session password is held.
                    val remote = syncRepository.toggleModuleReleaseRemote(
                        professorEmail = user.email,
                        courseId = moduleId,
                        desiredState = released,
                        clientTimestamp = timestamp,
                        passwordTextFallback = inMemorySessionPassword
                    )
                    // Any non-Success result is cast to Error, which treats ActionResult as having
                    // only these two outcomes.
                    if (remote !is ActionResult.Success) {
                        val remoteError = remote as ActionResult.Error
                        if (remoteError.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value = PendingRemoteReauth(
                                email = user.email,
                                message = remoteError.message
                            )
                        }
                        // Shown as a non-error notice because the local change succeeded; the
                        // remote reason is appended and a silent sync is still attempted.
                        postFeedback(false, "${result.message} (Pendente de envio remoto: ${remoteError.message})")
                        syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
                        return@launch
                    }
                } else {
                    // No silent sync runs offline; the pending mark set earlier keeps the change
                    // queued.
                    postFeedback(false, "${result.message} (Salvo offline; será enviado ao reconectar).")
                    return@launch
                }
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
            } else {
                postFeedback(true, (result as ActionResult.Error).message)
            }
        }
    }

    /**
     * onDone runs only after a local success, following the silent sync call.
     */
    fun applyExamSimultaneously(onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.applyExamSimultaneously(user)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
                onDone()
            } else {
                postFeedback(true, (result as ActionResult.Error).message)
            }
        }
    }


    /**
     * Success or failure depends on the local result alone; remote delivery is left to the silent
     * sync.
     */
    fun authorizeFinalExam(studentId: Long) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.authorizeFinalExam(user, studentId)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
            } else {
                postFeedback(true, (result as ActionResult.Error).message)
            }
        }
    }

    /**
     * Returns on local failure before touching the network, and sets no pending mark here, unlike
     * the release toggle.
     */
    fun authorizeRetake(studentId: Long) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val localResult = repository.authorizeRetake(user, studentId)
            if (localResult !is ActionResult.Success) {
                postFeedback(true, (localResult as ActionResult.Error).message)
                return@launch
            }
            val student = localResult.data
            val networkStatus = networkMonitor.currentStatus()
            if (!networkStatus.isOnline) {
                postFeedback(false, "${localResult.message} (Salvo offline; será enviado ao Portal ao reconectar).")
                return@launch
            }

            // When the student has no recorded exam release time, the current clock time is sent
            // in its place.
            val remote = syncRepository.authorizeExamRetakeRemote(
                professorEmail = user.email,
                student = student,
                lastExamReleasedAt = student.lastExamReleasedAt ?: System.currentTimeMillis(),
                passwordTextFallback = inMemorySessionPassword
            )
            if (remote is ActionResult.Success) {
                // A blank server message falls back to the local success text, so the notice is
                // never empty.
                val message = remote.message.ifBlank { localResult.message }
                postFeedback(false, message)
            } else {
                val remoteError = remote as ActionResult.Error
                if (remoteError.requiresReauth) {
                    _remoteReauthError.value = null
                    _pendingRemoteReauth.value = PendingRemoteReauth(
                        email = user.email,
                        message = remoteError.message
                    )
                }
                // A remote failure after local success is reported as a non-error notice carrying
                // the remote reason.
                postFeedback(false, "${localResult.message} (Sincronização pendente: ${remoteError.message})")
            }
            // Reached after either remote outcome, but never on the offline or local-failure
            // paths, which returned earlier.
            syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
        }
    }

}
