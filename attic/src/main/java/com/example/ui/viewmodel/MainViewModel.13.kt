/*
 * Turns screen actions into repository calls launched in viewModelScope, and reports each outcome
 * through postFeedback. Every action reads the signed-in user from _currentUser when it is called,
 * and returns silently if no user is set. A successful student write is followed by a silent sync.
 * Manual sync is gated by _isSyncing and a click timestamp, and an error that asks for
 * re-authentication is routed into _pendingRemoteReauth instead of feedback.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.util.BrazilianValidators
import com.example.core.util.PhotoOrientationHelper
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.remote.ViaCepResponse
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.StudentRegistrationInput
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This part of MainViewModel holds the sync, CEP lookup, photo normalisation,
// and student registration and maintenance actions, each run in the view model scope.
// Members used here but declared in other parts:
//   fun postFeedback(isError: Boolean, message: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var inMemorySessionPassword: String? = null

    private val repository = IcbmRepository(application.applicationContext)
    private val syncRepository =
        SyncRepository(application.applicationContext, NetworkUtils, repository)

    private val _currentUser = MutableStateFlow<UserEntity?>(null)
    private val _isSyncing = MutableStateFlow(false)
    /**
     * Non-null while a sync failure is waiting for the user to re-authenticate. It holds the
     * user's email and the error message, and its third field is set to null here.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    /**
     * Cleared before a new pending re-auth is posted, so an error from an earlier attempt is not
     * shown with it.
     */
    private val _remoteReauthError = MutableStateFlow<String?>(null)

    /**
     * Starts at 0, so the first tap always passes the 1.5 second check, because nowMs minus 0 is
     * far larger.
     */
    @Volatile
    private var lastManualSyncClickMs: Long = 0L

    fun synchronizeData() {
        val user = _currentUser.value ?: return
        // This flag is set below and cleared in finally, so a second sync cannot start while one
        // is running.
        if (_isSyncing.value) return
        val nowMs = System.currentTimeMillis()
        // Ignore repeated taps on the sync button within 1.5 seconds
        if (nowMs - lastManualSyncClickMs < 1500L) return
        // Only accepted taps update the timestamp. For example, with a tap accepted at 10000 ms, a
        // tap at 11200 is ignored (1200 < 1500), and a tap at 11600 is accepted.
        lastManualSyncClickMs = nowMs
        _isSyncing.value = true
        viewModelScope.launch {
            try {
                when (val res = syncRepository.synchronizeAll(user, inMemorySessionPassword)) {
                    is ActionResult.Success -> postFeedback(false, res.message)
                    is ActionResult.Error -> {
                        // Re-auth errors skip postFeedback and go to the pending state that the UI
                        // watches.
                        if (res.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(user.email, res.message, null)
                        } else {
                            postFeedback(true, res.message)
                        }
                    }
                }
            } finally {
                // Runs even if synchronizeAll throws or the coroutine is cancelled, so the sync
                // button never stays locked.
                _isSyncing.value = false
            }
        }
    }

    fun lookupCep(cepInput: String, onResult: (ViaCepResponse) -> Unit) {
        // Formatting is stripped first, so input with separators but eight digits still passes,
        // and anything else is rejected before any network call.
        val digits = BrazilianValidators.digitsOnly(cepInput)
        if (digits.length != 8) {
            postFeedback(true, "Digite um CEP v\u00e1lido com 8 d\u00edgitos.")
            return
        }
        viewModelScope.launch {
            when (val res = syncRepository.lookupCepOnline(digits)) {
                is ActionResult.Success -> {
                    // The address callback fires only on success and before the success message.
                    // The error path never calls it.
                    onResult(res.data)
                    postFeedback(false, res.message)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * Returns the path string produced by the helper for the normalised copy of the picked image.
     */
    fun copyUriToInternalPhoto(context: Context, uri: Uri): String =
        PhotoOrientationHelper.saveNormalizedFromUri(context, uri)

    fun normalizeCameraPhoto(context: Context, rawFilePath: String): String =
        PhotoOrientationHelper.normalizeAndPersistFile(context, rawFilePath)

    fun registerStudent(
        input: StudentRegistrationInput,
        onSuccess: (StudentEntity) -> Unit,
        onError: (String, Map<String, String>) -> Unit = { _, _ -> }
    ) {
        // With no user set, neither onSuccess nor onError is called.
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.registerStudent(user.email, user.role, input)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    // The silent sync is called before onSuccess, and here it is given only the
                    // email and role.
                    syncRepository.synchronizeSilentlyIfOnline(user.email, user.role)
                    onSuccess(res.data)
                }
                is ActionResult.Error -> {
                    postFeedback(true, res.message)
                    // The field error map is passed on with the message, so a form can mark each
                    // invalid field.
                    onError(res.message, res.fieldErrors)
                }
            }
        }
    }

    fun updateStudentByAdmin(student: StudentEntity, onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.updateStudentByAdmin(user, student)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    syncRepository.synchronizeSilentlyIfOnline(
                        user.email,
                        user.role,
                        inMemorySessionPassword
                    )
                    // onDone runs only on success, after the silent sync call.
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * There is no callback here, so the caller learns the outcome only through feedback.
     */
    fun deleteStudentByAdmin(student: StudentEntity) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.deleteStudentByAdmin(user, student)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    syncRepository.synchronizeSilentlyIfOnline(
                        user.email,
                        user.role,
                        inMemorySessionPassword
                    )
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

}
