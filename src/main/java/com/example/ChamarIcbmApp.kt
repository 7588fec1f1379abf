/*
 * Lazily builds the database, repositories, network monitor, backup manager and local course HTTP
 * server, and supplies Coil's image loader. At startup it initializes the database. If the stored
 * config marks a course active with a professor email, it restarts the local server and foreground
 * service with a valid session code. A second coroutine watches connectivity. On each switch to
 * online, it reports pending session closures, re-registers the open session and runs a silent
 * sync. Both coroutines share appScope.
 */
package com.example

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.example.data.local.AppDatabase
import com.example.data.local.DatabaseInitializer
import com.example.data.remote.NetworkMonitor
import com.example.data.repository.BackupManager
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.CourseForegroundService
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.security.SecureRandom

class ChamarIcbmApp : Application(), ImageLoaderFactory {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope or its
     * sibling. The IO dispatcher suits the database and network work done here.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Gives "ICBM-" plus four digits from 0 to 9999, left-padded with zeros. For example, nextInt
     * returning 42 gives "ICBM-0042".
     */
    private fun generateSessionCode(): String =
        "ICBM-" + SecureRandom().nextInt(10000).toString().padStart(4, '0')

    /**
     * Each lazy property is built on first access and builds the ones it depends on. Reading
     * syncRepository first therefore creates database, networkMonitor and repository as well.
     */
    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    val initializer: DatabaseInitializer by lazy { DatabaseInitializer(database) }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(this) }
    val repository: IcbmRepository by lazy { IcbmRepository(this, database) }
    val syncRepository: SyncRepository by lazy {
        SyncRepository(this, database, networkMonitor, repository)
    }
    val backupManager: BackupManager by lazy {
        BackupManager(this, database, repository)
    }

    val localCourseServer: LocalCourseHttpServer by lazy {
        // Whenever the server invokes this trailing lambda, it launches a silent professor sync on
        // appScope instead of running it on the caller's thread.
        LocalCourseHttpServer(this, database, repository) {
            appScope.launch {
                // The email comes from the running server's state if it is not blank. Otherwise it
                // comes from the stored config, and otherwise it is an empty string.
                val activeProf = localCourseServer.state.value.professorEmail.takeIf { email -> email.isNotBlank() }
                    ?: repository.getCourseConfig().activeCourseProfessorEmail
                    ?: ""
                syncRepository.synchronizeSilentlyIfOnline(activeProf, "PROFESSOR")
            }
        }
    }

    /**
     * Every request is sent with fixed User-Agent and Accept headers, which replace any the
     * request already had. The client uses a 15-second connect timeout and a 25-second read
     * timeout, and it follows redirects.
     */
    override fun newImageLoader(): ImageLoader {
        val httpClient = okhttp3.OkHttpClient.Builder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(25, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor { chain ->
                val request = chain.request()
                    .newBuilder()
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) ICBM-Capelania/1.1"
                    )
                    .header(
                        "Accept",
                        "image/jpeg,image/png,image/webp,image/*,*/*;q=0.8"
                    )
                    .build()
                chain.proceed(request)
            }
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(httpClient)
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        appScope.launch {
            // Initialization must finish before the config is read.
            initializer.ensureInitialized()
            val config = repository.getCourseConfig()
            // Fall back to a newly generated session code when the stored one is blank or revoked
            val safeCode = config.activeCourseSessionCode?.takeIf {
                it.isNotBlank() && !localCourseServer.securityStore.isSessionCodeRevoked(it)
            } ?: generateSessionCode()
            // The stored token may be null and is passed to start unchanged.
            val safeToken = localCourseServer.securityStore.getActiveAccessToken()
            if (config.courseActive) {
                val professorEmail = config.activeCourseProfessorEmail.orEmpty()
                // A course flagged active but with a blank email starts neither the server nor the
                // service.
                if (professorEmail.isNotBlank()) {
                    localCourseServer.start(
                        professorEmail = professorEmail,
                        sessionCode = safeCode,
                        accessToken = safeToken
                    )
                    CourseForegroundService.start(this@ChamarIcbmApp, sessionCode = safeCode)
                }
            }
        }
        appScope.launch {
            // distinctUntilChanged lets the first value through and then reacts only when the
            // online flag flips. Repeated online emissions therefore do not re-register or
            // re-sync.
            networkMonitor.observeStatus()
                .map { it.isOnline }
                .distinctUntilChanged()
                .collect { online ->
                    if (online) {
                        // Called again because this coroutine can run before the startup one has
                        // initialized the database.
                        initializer.ensureInitialized()
                        val config = repository.getCourseConfig()
                        val serverCode = config.activeCourseSessionCode
                        val professorEmail = config.activeCourseProfessorEmail.orEmpty()
                        // Nothing is sent unless there is a professor email with a stored API
                        // token.
                        if (professorEmail.isNotBlank() && repository.apiAuthStore.getToken(professorEmail) != null) {
                            // Queued codes are sent as closed, without touching local state,
                            // before the current session is registered as open.
                            localCourseServer.securityStore.getPendingRemoteClosures().forEach { pendingCode ->
                                syncRepository.registerRemoteCourseSession(
                                    sessionCode = pendingCode,
                                    professorEmail = professorEmail,
                                    isOpen = false,
                                    updateLocalState = false
                                )
                            }
                            // Only an active course with a non-blank, unrevoked code is
                            // re-registered as open.
                            if (config.courseActive && !serverCode.isNullOrBlank() && !localCourseServer.securityStore.isSessionCodeRevoked(serverCode)) {
                                syncRepository.registerRemoteCourseSession(
                                    sessionCode = serverCode,
                                    professorEmail = professorEmail,
                                    isOpen = true,
                                    accessToken = localCourseServer.state.value.accessToken.ifBlank {
                                        localCourseServer.securityStore.getActiveAccessToken().orEmpty()
                                    },
                                    updateLocalState = true
                                )
                            }
                            // The sync runs on every switch to online, after the session updates
                            // above.
                            syncRepository.synchronizeSilentlyIfOnline(
                                actorEmail = professorEmail,
                                actorRole = "PROFESSOR"
                            )
                        }
                    }
                }
        }
    }
}
