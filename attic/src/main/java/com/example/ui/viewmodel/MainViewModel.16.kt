/*
 * Turns screen actions into repository, sync and local-server calls, each launched in
 * viewModelScope so the work is cancelled with the ViewModel. Most actions first read the current
 * user from _currentUser and use that user's email and role to authorize the repository call and
 * any later sync. Successful changes are followed by a silent sync that receives
 * inMemorySessionPassword. Repository results come back as ActionResult: Success carries data or a
 * message, and Error is sent to postFeedback with the error flag set to true. Live exam progress
 * is pushed to LocalCourseHttpServer while a test runs and cleared once the attempt is saved.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.pdf.PdfActionsHelper
import com.example.data.local.AdminPermissions
import com.example.data.local.CertificateEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.UserEntity
import com.example.data.repository.ActionResult
import com.example.data.repository.ExamAnswerSubmission
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // --- ESTADO DE SEGURANÇA TEMPORÁRIA --- (held only in memory during the current session)
    @Volatile
    var inMemorySessionPassword: String? = null

    private val repository = IcbmRepository(application)

    val syncRepository = SyncRepository(application)

    /**
     * One server instance per ViewModel, so progress updates and clears from this class all reach
     * the same registry.
     */
    private val localServer = LocalCourseHttpServer(application)

    /**
     * A null value means no one is logged in, and the actions that need a professor return early
     * without feedback.
     */
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

        fun renewStudentValidity(studentId: Long) {
        val prof = _currentUser.value ?: return
        viewModelScope.launch {
            // Only a Success result triggers a sync, and the sync runs after the success feedback
            // has been posted.
            when (val res = repository.renewStudentValidity(prof, studentId)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    syncRepository.synchronizeSilentlyIfOnline(
                        profEmail = prof.email,
                        profRole = prof.role,
                        inMemorySessionPassword = inMemorySessionPassword
                    )
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    suspend fun getShuffledExamQuestions(): List<QuestionEntity> {
        // Delegates directly to the repository, so any ordering of the questions comes from there.
        return repository.getExamQuestionsOfficial()
    }

    fun updateLocalExamProgress(
        studentCode: String,
        studentName: String,
        startedAt: Long,
        answersMap: Map<Int, String>
    ) {
        // totalCount is fixed at 20 whatever the size of answersMap, so answeredCount can differ
        // from it.
        localServer.updateLiveExamProgress(
            com.example.server.LiveExamProgress(
                studentCode = studentCode,
                studentName = studentName,
                startedAt = startedAt,
                answeredCount = answersMap.size,
                totalCount = 20,
                answersMap = answersMap.toMap(),
                lastActiveAt = System.currentTimeMillis(),
                source = "APP"
            )
        )
    }

    fun clearLocalExamProgress(studentCode: String) {
        localServer.clearLiveExamProgress(studentCode)
    }

    fun submitExamAttempt(
        studentId: Long,
        startedAt: Long,
        answers: List<ExamAnswerSubmission>,
        onResult: (ExamAttemptEntity) -> Unit
    ) {
        // For a public student this is null, and the attempt is recorded as submitted by "PORTAL"
        // with role "ALUNO".
        val prof = _currentUser.value // can be null for public online students
        viewModelScope.launch {
            when (val res = repository.submitExamAttempt(
                studentId = studentId,
                startedAt = startedAt,
                finishedAt = System.currentTimeMillis(),
                answers = answers,
                submittedByEmail = prof?.email ?: "PORTAL",
                submittedByRole = prof?.role ?: "ALUNO"
            )) {
                is ActionResult.Error -> {
                    postFeedback(true, res.message)
                }
                is ActionResult.Success -> {
                    val attempt = res.data
                    // Clear live progress from server registry instantly
                    localServer.clearLiveExamProgress(attempt.studentCode)

                    // Sincronização automática em background após finalização do teste
                    if (prof != null) {
                        syncRepository.synchronizeSilentlyIfOnline(
                            profEmail = prof.email,
                            profRole = prof.role,
                            inMemorySessionPassword = inMemorySessionPassword
                        )
                    } else {
                        // without a logged-in user, sync as the active course professor
                        val activeProf = getCourseConfig().value.activeCourseProfessorEmail ?: ""
                        // If no active course professor is set, the elvis gives an empty string
                        // and no sync is attempted.
                        if (activeProf.isNotBlank()) {
                            syncRepository.synchronizeSilentlyIfOnline(
                                profEmail = activeProf,
                                profRole = "PROFESSOR",
                                inMemorySessionPassword = inMemorySessionPassword
                            )
                        }
                    }
                    // Called only on Success; on Error the caller gets the feedback message but no
                    // callback.
                    onResult(attempt)
                }
            }
        }
    }

    // --- DIGITAL CARDS ACTIONS ---
    fun ensureDigitalCardsPhotosReady() {
        viewModelScope.launch {
            // Failures are swallowed with no feedback, so a missing photo simply stays missing
            // until the next call.
            runCatching {
                syncRepository.backfillMissingCardPhotos()
            }
        }
    }

    fun prepareDigitalCardPhoto(card: DigitalIdCardEntity) {
        viewModelScope.launch {
            runCatching {
                syncRepository.ensureCardPhotoReady(card)
            }
        }
    }

    fun openDigitalCardPdf(context: Context, card: DigitalIdCardEntity) {
        viewModelScope.launch {
            openDigitalCardPdfJob(card = card, viewModel = this@MainViewModel, context = context)
        }
    }

    fun shareDigitalCardWhatsApp(context: Context, card: DigitalIdCardEntity) {
        val prof = _currentUser.value ?: return
        // Professors and superadmins always pass; any other role needs the DOWNLOAD_CARDS
        // permission, and a denied user gets no feedback.
        val canDownloadCards = (prof.role == "PROFESSOR" || prof.role == "SUPERADMIN" || AdminPermissions.hasPermission(prof, "DOWNLOAD_CARDS"))
        if (canDownloadCards) {
            viewModelScope.launch {
                shareDigitalCardWhatsAppJob(card = card, viewModel = this@MainViewModel, context = context)
            }
        }
    }

    fun downloadCertificatePdf(context: Context, cert: CertificateEntity) {
        val prof = _currentUser.value ?: return
        viewModelScope.launch {
            // A successful result carries the PDF file, which is opened in the viewer; an error
            // only posts feedback.
            when (val res = repository.ensureCertificatePdfFile(prof, cert)) {
                is ActionResult.Success -> {
                    PdfActionsHelper.openPdfViewer(context, res.data)
                }
                is ActionResult.Error -> {
                    postFeedback(true, res.message)
                }
            }
        }
    }

}
