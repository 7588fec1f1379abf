/*
 * Holds the signed-in user, a password kept only in memory, and state flows for an intercessor
 * portal and a professor's course publishing. Intercessor actions read the current user, pass its
 * email and the in-memory password to syncRepository, then write the results into flows or post
 * feedback. Course publishing depends on whether localServer is running: choosing the public mode
 * leads to a retry that either activates the course or syncs the session that is already running.
 * Every entry point returns at once while _currentUser is null.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.UserEntity
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = IcbmRepository(application.applicationContext)
    private val syncRepository = SyncRepository()
    private val localServer = LocalCourseHttpServer(application.applicationContext, repository)

    // Authentication State
    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    /**
     * Volatile so a password written on one thread is seen by coroutines that read it later; it
     * may still be null when passed to the sync calls.
     */
    @Volatile
    private var inMemorySessionPassword: String? = null

    private val _publicSessionUrl = MutableStateFlow<String?>(null)

    /**
     * Starts as true and is one half of the "already published" check in selectActivationMode.
     */
    private val _isWebPortalEnabled = MutableStateFlow(true)
    private val _selectedActivationMode = MutableStateFlow(CourseActivationMode.PRIVATE_LOCAL)
    private val _prayerRequests = MutableStateFlow<List<PrayerOrTestimonyItemDto>>(emptyList())
    private val _testimonies = MutableStateFlow<List<PrayerOrTestimonyItemDto>>(emptyList())
    private val _fixedPrayerMessage = MutableStateFlow<FixedMessageDto?>(null)
    private val _fixedTestimonyMessage = MutableStateFlow<FixedMessageDto?>(null)
    /**
     * Guards against overlapping loads and is always reset in the finally block.
     */
    private val _isLoadingIntercessorData = MutableStateFlow(false)

    fun loadIntercessorPortalData(showErrorFeedback: Boolean) {
        val user = _currentUser.value ?: return
        // Role must match the exact string, and users who still must change their password get no
        // portal data.
        if (user.role != "INTERCESSOR" || user.mustChangePassword) return
        if (_isLoadingIntercessorData.value) return
        viewModelScope.launch {
            _isLoadingIntercessorData.value = true
            try {
                // The two fetches run one after the other, and testimonies are still fetched when
                // the prayer fetch fails.
                val prayersRes = syncRepository.fetchPrayerRequestsPage(user.email, inMemorySessionPassword)
                val testimoniesRes = syncRepository.fetchTestimoniesPage(user.email, inMemorySessionPassword)

                // The first error encountered is the one reported
                var loadError: String? = null
                when (prayersRes) {
                    is ActionResult.Success -> {
                        _prayerRequests.value = prayersRes.data.items
                        // A fixed message is replaced only when the page carries one, so a null
                        // keeps the earlier message.
                        prayersRes.data.fixedMessage?.let { _fixedPrayerMessage.value = it }
                    }
                    is ActionResult.Error -> loadError = prayersRes.message
                }
                when (testimoniesRes) {
                    is ActionResult.Success -> {
                        _testimonies.value = testimoniesRes.data.items
                        testimoniesRes.data.fixedMessage?.let { _fixedTestimonyMessage.value = it }
                    }
                    is ActionResult.Error -> loadError = loadError ?: testimoniesRes.message
                }
                if (showErrorFeedback && loadError != null) {
                    postFeedback(true, loadError)
                }
            } finally {
                // Runs on error or cancellation too, so a failed load never leaves the flag stuck
                // at true.
                _isLoadingIntercessorData.value = false
            }
        }
    }

    fun openIntercessorWebPage(context: Context, targetPage: String) {
        val user = _currentUser.value ?: return
        if (user.role != "INTERCESSOR" || user.mustChangePassword) return
        viewModelScope.launch {
            when (val result = syncRepository.createIntercessorWebHandoffUrl(user.email, targetPage, inMemorySessionPassword)) {
                is ActionResult.Success -> {
                    // runCatching turns a failure to start the activity, such as having no app for
                    // the URL, into user feedback instead of a crash.
                    val opened = runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.data)).apply {
                            // Needed because the given context need not be an Activity, and
                            // starting an activity from a non-Activity context requires a new
                            // task.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }.isSuccess
                    if (!opened) {
                        postFeedback(true, "Não foi possível abrir o navegador para ${result.data}")
                    }
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    fun selectActivationMode(mode: CourseActivationMode) {
        _selectedActivationMode.value = mode
        // The mode is stored every time, but a sync is attempted only for the public mode while
        // the server is running.
        if (mode == CourseActivationMode.PUBLIC_4G_5G && localServer.state.value.isRunning) {
            // Already published: nothing to sync
            if (_isWebPortalEnabled.value && !_publicSessionUrl.value.isNullOrBlank()) {
                return
            }
            retryPublicCourseSessionSync()
        }
    }

    fun retryPublicCourseSessionSync() {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") return
        val activeSrv = localServer.state.value
        // With no running server there is no session to sync, so the course is activated in public
        // mode instead.
        if (!activeSrv.isRunning) {
            activateCourse(CourseActivationMode.PUBLIC_4G_5G)
            return
        }
        viewModelScope.launch {
            val (ok, errMsg, needsReauth) = syncActiveCourseSessionToServer(
                sessionCode = activeSrv.sessionCode,
                professorEmail = user.email,
                accessToken = activeSrv.accessToken,
                promptReauthOnFailure = true
            )
            // Checked in order: success wins, then a reauth prompt, then the error; if none holds,
            // no feedback is posted.
            when {
                ok -> postFeedback(false, "Link público 4G/5G sincronizado e liberado em https://church.example/portal/!")
                needsReauth -> postFeedback(
                    false,
                    "Confirme sua senha para sincronizar o link público 4G/5G no servidor."
                )
                errMsg != null -> postFeedback(true, errMsg)
            }
        }
    }

}
