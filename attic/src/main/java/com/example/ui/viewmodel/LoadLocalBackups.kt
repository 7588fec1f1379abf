/*
 * Returns the backup manager's local backup list directly, without filtering or sorting.
 */
package com.example.ui.viewmodel

import com.example.data.repository.LocalBackupSummary

fun MainViewModel.loadLocalBackups(): List<LocalBackupSummary> {
    return backupManager.listLocalBackups()
}
