/*
 * Returns exactly the same backup manager list that loadLocalBackups returns.
 */
package com.example.ui.viewmodel

import com.example.data.repository.LocalBackupSummary

fun MainViewModel.listBackupsForExport(): List<LocalBackupSummary> {
    return backupManager.listLocalBackups()
}
