/*
 * Holds the logged-in user's session as state flows and builds the repositories from the app
 * database. It also runs the background refreshes for that session. Intercessors only reload their
 * portal data; every other role runs a silent sync that passes the in-memory session password as a
 * fallback. startAutoSyncLoop keeps one repeating job that ends once the current user becomes
 * null. logout cancels that job, resets every flow and clears the current user last, after handing
 * the captured user to a coroutine for remote logout and auditing. Professor location is shown
 * from local storage first and then replaced by the server copy.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.data.local.AdminPermissions
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkMonitor
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only one loop exists at a time: startAutoSyncLoop replaces it and logout cancels it.
     */
    private var autoSyncJob: Job? = null

    /**
     * Volatile so coroutines on other threads see the latest value; it lives only in memory and is
     * cleared by logout.
     */
    @Volatile
    private var inMemorySessionPassword: String? = null

    /**
     * The cast requires the running Application to be ChamarIcbmApp, otherwise construction throws
     * ClassCastException.
     */
    private val app = application as ChamarIcbmApp
    private val repository = IcbmRepository(
        db = app.database,
        userDao = app.database.userDao(),
        auditDao = app.database.auditDao(),
        classDao = app.database.classDao(),
        enrollmentDao = app.database.enrollmentDao()
    )

    private val syncRepository = SyncRepository(
        context = application.applicationContext,
        userDao = app.database.userDao(),
        auditDao = app.database.auditDao()
    )
    private val networkMonitor = NetworkMonitor(application.applicationContext)
    private val locationStore = ProfessorLocationStore(application.applicationContext)

    /**
     * Null means nobody is logged in; the auto-sync loop stops when it reads null here.
     */
    private val _currentUser = MutableStateFlow<UserEntity?>(null)
    /**
     * The auto-sync loop skips a tick while this is true, so it never starts a second sync on top
     * of a running one.
     */
    private val _isSyncing = MutableStateFlow(false)
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    private val _isConfirmingRemoteReauth = MutableStateFlow(false)
    private val _remoteReauthError = MutableStateFlow<String?>(null)
    private val _prayerRequests = MutableStateFlow<List<PrayerOrTestimonyItemDto>>(emptyList())
    private val _testimonies = MutableStateFlow<List<PrayerOrTestimonyItemDto>>(emptyList())
    private val _isLoadingIntercessorData = MutableStateFlow(false)
    private val _professorLocation = MutableStateFlow<ProfessorLocationConfig?>(null)
    private val _missingLocationDialogVisible = MutableStateFlow(false)
    private val _locationError = MutableStateFlow<String?>(null)
    private val _isSlideActive = MutableStateFlow(false)
    private val _slideRemoteState = MutableStateFlow(ProfessorSlideRemoteState())
    private val _isCheckingSlideState = MutableStateFlow(false)
    private val _isTogglingSlide = MutableStateFlow(false)
    private val _slideError = MutableStateFlow<String?>(null)

    // Copies role, permissions and profile fields of the remote users onto the matching
    // local users, leaving the acting user untouched.
    private fun syncRemoteUsersIfOnline(actorEmail: String) {
        viewModelScope.launch {
            val result = syncRepository.fetchRemoteUsers(actorEmail)
            // Sync failure swallowed, does not clutter the screen.
            if (result !is ActionResult.Success) return@launch
            val now = System.currentTimeMillis()
            result.data.forEach { dto ->
                val localUser = allUsers.value.find { it.email.equals(dto.email, ignoreCase = true) }
                if (localUser != null && !localUser.email.equals(actorEmail, ignoreCase = true)) {
                    // A SUPERADMIN always gets full access, whatever permission map the server
                    // sent.
                    val localJson = if (dto.role == "SUPERADMIN") {
                        AdminPermissions.fullAccessJson()
                    } else {
                        AdminPermissions.serializeMap(dto.permissions)
                    }
                    val updatedUser = localUser.copy(
                        login = dto.login?.takeIf { it.isNotBlank() } ?: localUser.login ?: localUser.email,
                        name = dto.fullName?.takeIf { it.isNotBlank() } ?: localUser.name,
                        role = dto.role,
                        permissions = localJson,
                        blocked = dto.blocked,
                        mustChangePassword = dto.mustChangePassword,
                        updatedAt = now
                    )
                    app.database.userDao().update(updatedUser)
                }
            }
        }
    }

    /**
     * Silent refresh from the server.
     *
     * Intercessors reload their portal data instead of running a full synchronization.
     */
    fun refreshFromServerSilently() {
        // Without a logged-in user there is nothing to refresh.
        val user = _currentUser.value ?: return
        if (user.role == "INTERCESSOR") {
            // Skipped while a forced password change is still pending.
            if (!user.mustChangePassword) {
                loadIntercessorPortalData()
            }
            return
        }
        viewModelScope.launch {
            syncRepository.synchronizeSilentlyIfOnline(
                actorEmail = user.email,
                actorRole = user.role,
                fallbackPassword = inMemorySessionPassword
            )
        }
    }

    // Refreshes data silently every 25 seconds while a user is logged in and the device is online.
    private fun startAutoSyncLoop() {
        // Cancelling first keeps two loops from syncing side by side when this is called again.
        autoSyncJob?.cancel()
        autoSyncJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the work, so the first refresh happens 25 seconds after
                // start, not immediately.
                delay(AUTO_SYNC_INTERVAL_MS)
                // Logging out sets the user to null, which ends the loop here even if the job was
                // not cancelled.
                val user = _currentUser.value ?: break
                // When offline or already syncing, the tick is dropped and the next try comes a
                // full interval later.
                if (networkMonitor.currentStatus().isOnline && !_isSyncing.value) {
                    if (user.role == "INTERCESSOR") {
                        if (!user.mustChangePassword) {
                            loadIntercessorPortalData()
                        }
                    } else {
                        syncRepository.synchronizeSilentlyIfOnline(
                            actorEmail = user.email,
                            actorRole = user.role,
                            fallbackPassword = inMemorySessionPassword
                        )
                    }
                }
            }
        }
    }

    fun logout() {
        autoSyncJob?.cancel()
        autoSyncJob = null
        inMemorySessionPassword = null
        _pendingRemoteReauth.value = null
        _remoteReauthError.value = null
        _isConfirmingRemoteReauth.value = false
        _prayerRequests.value = emptyList()
        _testimonies.value = emptyList()
        _isLoadingIntercessorData.value = false
        _professorLocation.value = null
        _missingLocationDialogVisible.value = false
        _locationError.value = null
        _isSlideActive.value = false
        _slideRemoteState.value = ProfessorSlideRemoteState()
        _isCheckingSlideState.value = false
        _isTogglingSlide.value = false
        _slideError.value = null
        // The user is captured before it is cleared below, so the launched coroutine still has its
        // email and role.
        val user = _currentUser.value
        if (user != null) {
            // Remote logout and the audit entry run after local state is already reset, so a slow
            // or failed call never holds up logout.
            viewModelScope.launch {
                syncRepository.logoutRemoteIfOnline(user.email)
                repository.logActivity(user.email, user.role, "LOGOUT", "Sessão de acesso encerrada (curso ativo mantido caso iniciado).")
            }
        }
        _currentUser.value = null
    }

    // Shows the locally stored location at once, then replaces it with the server copy.
    private fun refreshProfessorLocation(email: String) {
        // The trimmed, lowercased email is the single key for both the local store and the server
        // fetch.
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank()) return
        _professorLocation.value = locationStore.getForProfessor(cleanEmail)
        viewModelScope.launch {
            when (val result = syncRepository.fetchProfessorLocation(cleanEmail, inMemorySessionPassword)) {
                is ActionResult.Success -> {
                    // A successful reply with no location falls back to the stored copy again, and
                    // an error leaves the local value shown.
                    _professorLocation.value = result.data ?: locationStore.getForProfessor(cleanEmail)
                }
                is ActionResult.Error -> Unit
            }
        }
    }

    private companion object {
        /**
         * Interval of the auto-sync loop, in milliseconds (25 seconds).
         */
        const val AUTO_SYNC_INTERVAL_MS = 25_000L
    }
}
