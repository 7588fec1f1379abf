/*
 * Runs admin actions for the UI. Each public action reads the signed-in user from _currentUser and
 * returns at once if there is none, except refreshLocalBackups, which needs no user. It then
 * launches on viewModelScope, calls IcbmRepository, SyncRepository or BackupManager, and passes
 * the ActionResult message to postFeedback, with true marking an error. Backup actions reload the
 * on-disk summaries on the IO dispatcher after they run, so _localBackups follows the files.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AdminPermissions
import com.example.data.local.UserEntity
import com.example.data.remote.ServerBackupItemDto
import com.example.data.repository.ActionResult
import com.example.data.repository.BackupManager
import com.example.data.repository.IcbmRepository
import com.example.data.repository.LocalBackupSummary
import com.example.data.repository.SyncRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: IcbmRepository
    private val syncRepository: SyncRepository
    private val backupManager: BackupManager

    // Core Session & Auth State
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    // Remote & local backup restore / diagnostic status.
    private val _localBackups = MutableStateFlow<List<LocalBackupSummary>>(emptyList())
    /**
     * Holds the last successful server listing; a failed listing leaves the earlier list in place.
     */
    private val _serverBackups = MutableStateFlow<List<ServerBackupItemDto>>(emptyList())
    /**
     * Starts false and changes only when a server listing succeeds.
     */
    private val _backupDirProtected = MutableStateFlow(false)

    /**
     * The local reset runs first; the remote save follows only if it succeeds, and onDone runs
     * only on success.
     */
    fun resetUserPassword(
        targetEmail: String,
        newPass: String,
        onDone: () -> Unit
    ) {
        val actor = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.resetUserPassword(actor, targetEmail, newPass)) {
                is ActionResult.Success -> {
                    // Sync password update to backend
                    val targetUser = allUsers.value.find { it.email.equals(targetEmail, ignoreCase = true) }
                    // With no match in allUsers, only the local reset happens and success is still
                    // reported.
                    if (targetUser != null) {
                        syncRepository.saveRemoteStaffUser(
                            actorEmail = actor.email,
                            targetEmail = targetUser.email,
                            name = targetUser.name,
                            role = targetUser.role,
                            password = newPass,
                            permissions = AdminPermissions.parseMap(targetUser.permissionsJson)
                        )
                    }
                    // Feedback reflects the local result; the return value of saveRemoteStaffUser
                    // is not inspected here.
                    postFeedback(false, res.message)
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * The five values go to the repository as given, with the current user as actor; nothing is
     * checked in this method.
     */
    fun updateCourseConfig(
        passingScore: Int,
        workloadHours: Int,
        signerName: String,
        signerRole: String,
        apiBaseUrl: String
    ) {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.updateCourseConfig(admin, passingScore, workloadHours, signerName, signerRole, apiBaseUrl)) {
                is ActionResult.Success -> postFeedback(false, res.message)
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun refreshLocalBackups() {
        viewModelScope.launch {
            _localBackups.value = withContext(Dispatchers.IO) {
                loadLocalBackupSummaries()
            }
        }
    }

    fun exportDatabaseBackup() {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            when (val result = backupManager.exportLocalBackupJson(admin)) {
                is ActionResult.Success -> {
                    // The list is rebuilt before the share call so it already contains the new
                    // file when sharing starts.
                    _localBackups.value = withContext(Dispatchers.IO) {
                        loadLocalBackupSummaries()
                    }
                    postFeedback(false, result.message)
                    backupManager.shareBackupFile(result.data)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    fun restoreLocalBackup(filePath: String) {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            // The path becomes a File with no existence check here; a bad path surfaces only
            // through the returned result.
            when (val result = backupManager.restoreLocalBackup(admin, File(filePath))) {
                is ActionResult.Success -> {
                    _localBackups.value = withContext(Dispatchers.IO) {
                        loadLocalBackupSummaries()
                    }
                    postFeedback(false, result.message)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    fun loadServerBackups() {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            // Local summaries are refreshed first, so they update even when the server listing
            // below fails.
            _localBackups.value = withContext(Dispatchers.IO) {
                loadLocalBackupSummaries()
            }
            when (val result = syncRepository.listServerBackups(admin.email)) {
                is ActionResult.Success -> {
                    _serverBackups.value = result.data.backups
                    _backupDirProtected.value = result.data.backupDirProtected
                }
                // Listing failures are silent here.
                is ActionResult.Error -> Unit
            }
        }
    }

}
