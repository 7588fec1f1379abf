/*
 * Suspends while the backup manager lists local backups and returns the list unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.repository.LocalBackupSummary

suspend fun MainViewModel.restoreLocalBackupList(): List<LocalBackupSummary> = backupManager.listLocalBackups()
