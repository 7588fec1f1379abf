/*
 * Wraps the view model's backup manager so that calling this value returns its list of local
 * backup summaries.
 */
package com.example.ui.viewmodel

import com.example.data.repository.LocalBackupSummary

@JvmInline
value class MainViewModelLoadServerBackups(
    private val model: MainViewModel,
) {
    suspend operator fun invoke(): List<LocalBackupSummary> = model.backupManager.listLocalBackups()
}
