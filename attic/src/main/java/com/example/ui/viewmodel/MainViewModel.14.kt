package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkMonitor
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the signed-in user's state and turns each screen action into a local repository write
 * first, then, depending on connectivity, a remote portal call or sync, reporting the outcome
 * through postFeedback.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * repository performs the local writes and returns ActionResult values; syncRepository carries
     * the same changes to the portal afterwards.
     */
    private lateinit var repository: IcbmRepository
    private lateinit var syncRepository: SyncRepository
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var localServer: LocalCourseHttpServer

    /**
     * Marked volatile so a value set on one thread is seen by the coroutines that read it; it is
     * passed as portalPassword to every remote call and may still be null then.
     */
    @Volatile
    private var inMemorySessionPassword: String? = null

    /**
     * Methods that need a user read this once and return before launching anything when it is
     * null.
     */
    private lateinit var _currentUser: MutableStateFlow<UserEntity?>
    /**
     * Set only when a remote call fails with requiresReauth, holding the user's email and the
     * remote error message.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    /**
     * Cleared each time a new pending reauth is raised, so the new request starts with no earlier
     * error attached.
     */
    private val _remoteReauthError = MutableStateFlow<String?>(null)

    /**
     * Writes the block flag locally, revokes the student's unlocked server sessions when blocking,
     * then pushes the change to the portal only if online.
     */
    fun setStudentBlocked(studentId: Long, block: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val localResult = repository.setStudentBlocked(user, studentId, block)
            // Any non-Success result ends the coroutine, but only an Error shows feedback; other
            // variants end silently.
            if (localResult !is ActionResult.Success) {
                if (localResult is ActionResult.Error) postFeedback(true, localResult.message)
                return@launch
            }
            // The cast requires the Success data of this call to be a StudentEntity; any other
            // type throws ClassCastException here.
            val student = localResult.data as StudentEntity
            // Revocation comes before the network check, so a block cuts sessions even offline;
            // unblocking never touches the server.
            if (block) {
                localServer.revokeUnlockedSessionsForStudent(student.studentCode)
            }
            // When offline the local change stands and non-error feedback says it will be sent on
            // reconnect; no remote call is made.
            val isOnline = networkMonitor.currentStatus().isOnline
            if (!isOnline) {
                postFeedback(
                    false,
                    "${localResult.message} (Salvo offline; será enviado ao Portal ao reconectar)."
                )
                return@launch
            }
            // On success the remote message wins unless blank; for example an empty remote message
            // shows the local one.
            when (val remoteResult = syncRepository.setStudentBlockedRemote(
                email = user.email,
                student = student,
                blocked = block,
                portalPassword = inMemorySessionPassword
            )) {
                is ActionResult.Success -> postFeedback(false, remoteResult.message.ifBlank { localResult.message })
                is ActionResult.Error -> {
                    // Feedback stays non-error even when the remote call fails, because the local
                    // write already succeeded.
                    if (remoteResult.requiresReauth) {
                        _remoteReauthError.value = null
                        _pendingRemoteReauth.value = PendingRemoteReauth(
                            email = user.email,
                            message = remoteResult.message
                        )
                    }
                    postFeedback(false, "${localResult.message} (Sincronização remota pendente: ${remoteResult.message})")
                }
            }
        }
    }

    fun setModuleAccess(studentId: Long, moduleNum: Int, unlocked: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            // Only a successful local change triggers the silent sync; an Error is shown and
            // nothing is sent.
            val result = repository.setModuleAccess(user, studentId, moduleNum, unlocked)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, portalPassword = inMemorySessionPassword)
            } else if (result is ActionResult.Error) {
                postFeedback(true, result.message)
            }
        }
    }

    fun startModuleForStudent(studentId: Long, moduleNum: Int) {
        viewModelScope.launch {
            // Needs no signed-in user, and a success gives no feedback; only errors are reported.
            val result = repository.startModuleForStudent(studentId, moduleNum)
            if (result is ActionResult.Error) postFeedback(true, result.message)
        }
    }

    fun completeModuleForStudent(studentId: Long, moduleNum: Int) {
        // Read before launch without an early return, so a null user still completes the module
        // locally and only the sync is skipped.
        val user = _currentUser.value
        viewModelScope.launch {
            val result = repository.completeModuleForStudent(studentId, moduleNum)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                if (user != null) {
                    syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, portalPassword = inMemorySessionPassword)
                }
            } else if (result is ActionResult.Error) {
                postFeedback(true, result.message)
            }
        }
    }

    fun registerModuleAttendanceByProfessor(studentId: Long, moduleNum: Int) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val localResult = repository.registerModuleAttendanceByProfessor(user, studentId, moduleNum)
            if (localResult !is ActionResult.Success) {
                if (localResult is ActionResult.Error) postFeedback(true, localResult.message)
                return@launch
            }

            val updatedStudent = localResult.data as StudentEntity
            // Module numbers 1 and 2 map to their own fields; any other number, such as 3 or 0,
            // reads module3CompletedAt, and a null timestamp falls back to updatedAt.
            val completedAt = when (moduleNum) {
                1 -> updatedStudent.module1CompletedAt
                2 -> updatedStudent.module2CompletedAt
                else -> updatedStudent.module3CompletedAt
            } ?: updatedStudent.updatedAt

            val isOnline = networkMonitor.currentStatus().isOnline
            if (!isOnline) {
                postFeedback(
                    false,
                    "${localResult.message} (Salvo offline; será enviado ao reconectar)."
                )
                return@launch
            }

            when (val remoteResult = syncRepository.registerStudentModuleCompletionRemote(
                email = user.email,
                student = updatedStudent,
                moduleNumber = moduleNum,
                completedAt = completedAt,
                portalPassword = inMemorySessionPassword
            )) {
                is ActionResult.Success -> postFeedback(false, localResult.message)
                is ActionResult.Error -> {
                    if (remoteResult.requiresReauth) {
                        _remoteReauthError.value = null
                        _pendingRemoteReauth.value = PendingRemoteReauth(
                            email = user.email,
                            message = remoteResult.message
                        )
                    }
                    postFeedback(false, "${localResult.message} (Pendente de envio ao portal: ${remoteResult.message})")
                }
            }
            // Runs after both remote outcomes but never when offline, since that branch returned
            // earlier; unlike the other actions it uses synchronizeNowIfOnline.
            syncRepository.synchronizeNowIfOnline(user.email, user.role, portalPassword = inMemorySessionPassword)
        }
    }

    fun releaseModuleByProfessor(moduleId: Int) {
        // Release is the true case of toggleModuleRelease.
        toggleModuleRelease(moduleId, true)
    }

}
