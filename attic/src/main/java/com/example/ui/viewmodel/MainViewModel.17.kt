/*
 * Runs the signed-in user's admin actions: printing a certificate PDF, blocking users or the
 * professor, resetting the professor's password and saving staff accounts. Each action reads
 * _currentUser, returns at once when it is null, and otherwise launches in viewModelScope. The
 * IcbmRepository call always runs first. Only on ActionResult.Success is the change mirrored
 * through SyncRepository, with the acting user's email as the first argument, before feedback is
 * posted. On ActionResult.Error only error feedback is posted, so no remote call is made and
 * onDone never runs.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AdminPermissions
import com.example.data.local.CertificateEntity
import com.example.data.local.UserEntity
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    internal val repository: IcbmRepository,
    private val syncRepository: SyncRepository
) : AndroidViewModel(application) {

    // Estado global do utilizador conectado
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    fun printCertificatePdf(context: android.content.Context, cert: CertificateEntity) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.ensureCertificatePdfFile(user, cert)
            when (res) {
                is ActionResult.Success -> {
                    // Success must carry the PDF File in data, since the cast throws on anything
                    // else. The print job title is built from the certificate's student name.
                    com.example.core.pdf.PdfActionsHelper.printPdfDocument(context, res.data as File, "Certificado ICBM - ${cert.studentName}", true)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun toggleProfessorBlocked(block: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.toggleProfessorBlocked(user, block)
            when (res) {
                is ActionResult.Success -> {
                    // The professor is read only after the local change succeeds. When
                    // getProfessorUser() has no value, the remote block is skipped but success
                    // feedback is still posted.
                    val prof = getProfessorUser().value
                    if (prof != null) {
                        syncRepository.toggleRemoteUserBlocked(user.email, prof.email, block)
                    }
                    postFeedback(false, res.message)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun resetProfessorPassword(newPass: String, onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.resetProfessorPassword(user, newPass)
            when (res) {
                is ActionResult.Success -> {
                    val prof = getProfessorUser().value
                    if (prof != null) {
                        // The remote copy gets the newPass argument as given, plus the professor's
                        // stored name and role and the permissions parsed back from
                        // permissionsJson.
                        syncRepository.saveRemoteStaffUser(user.email, prof.email, prof.name, prof.role, newPass, AdminPermissions.parseMap(prof.permissionsJson))
                    }
                    postFeedback(false, res.message)
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun saveStaffUser(email: String, fullName: String, role: String, password: String, permissionsMap: Map<String, Boolean>, onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.saveStaffUser(user, email, fullName, role, password, permissionsMap)
            when (res) {
                is ActionResult.Success -> {
                    val saved = res.data as UserEntity
                    // Email, name, role and permissions come from the saved entity, not from the
                    // arguments, so the remote copy matches what the repository stored. Only the
                    // password comes from the argument.
                    syncRepository.saveRemoteStaffUser(user.email, saved.email, saved.name, saved.role, password, AdminPermissions.parseMap(saved.permissionsJson))
                    postFeedback(false, res.message)
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun toggleUserBlocked(targetEmail: String, block: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.toggleUserBlocked(user, targetEmail, block)
            when (res) {
                is ActionResult.Success -> {
                    // The block is mirrored by targetEmail alone, with no local lookup of the
                    // target user.
                    syncRepository.toggleRemoteUserBlocked(user.email, targetEmail, block)
                    postFeedback(false, res.message)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }
}
