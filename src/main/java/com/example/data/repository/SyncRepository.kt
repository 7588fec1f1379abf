/*
 * The app's client of the remote server. Every call goes through OkHttp + Retrofit + Moshi (the
 * committed *JsonAdapter classes, registered by one factory) on the base URL of the course config,
 * with the staff member's API token from ApiAuthStore as a Bearer header. A refused token (HTTP 401)
 * is renewed once by logging in again with the session password when one is given, otherwise the
 * result is an Error with requiresReauth. Nothing is sent while NetworkMonitor says offline.
 * synchronize pushes every pending local row in one POST to sync.php, marks what the server
 * confirmed as SYNCED, merges the remote students and modules and writes a sincronizacoes row.
 * The companion normalizes the stored API base URL: trimmed, https for remote hosts (plain http is
 * kept only on this device, localhost or 127.0.0.1), with one trailing slash; a blank URL falls
 * back to the default of the config.
 */
package com.example.data.repository

import android.content.Context
import android.provider.Settings
import android.util.Base64
import androidx.room.withTransaction
import com.example.core.security.PasswordHasher
import com.example.core.util.PhotoOrientationHelper
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.core.util.StudentPhotoUrlResolver
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.CourseConfigEntity
import com.example.data.local.CourseModuleEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.StudentEntity
import com.example.data.local.SyncLog
import com.example.data.local.SyncLogEntity
import com.example.data.local.UserEntity
import com.example.data.remote.*
import com.example.server.CourseSessionSecurityStore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * A single instance owns the HTTP client, the cached API and the sync mutex. Every network method
 * checks NetworkMonitor first and reports its outcome as an ActionResult instead of throwing.
 */
class SyncRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val networkMonitor: NetworkMonitor,
    private val repository: IcbmRepository
) {
    /**
     * Tokens are stored and looked up per email. login saves them under the account email the
     * server reports, so that lookups by email find them.
     */
    private val authStore = repository.apiAuthStore
    private val securityStore = CourseSessionSecurityStore(context)
    private val locationStore = ProfessorLocationStore(context)
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Makes synchronize run one at a time, so two runs never snapshot and mark the same pending
     * rows at once. A second caller suspends until the first run finishes.
     */
    private val syncMutex = Mutex()
    /**
     * Read on first use only. When ANDROID_ID is null, the fixed fallback is sent instead, so
     * every such device reports the same id.
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "android"
    }
    /**
     * These timeouts apply to both the Retrofit calls and the raw photo downloads, because both
     * use this client.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Pairs the normalized base URL with the API that was built for it. api compares the first
     * element with the current config before reusing it.
     */
    private var cachedApi: Pair<String, IcbmSyncApi>? = null

    /**
     * Retrofit rejects a base URL without a trailing slash. Callers therefore pass it through
     * normalizeApiBaseUrl or append a slash first, as lookupCepOnline does.
     */
    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    /** Rebuilt only when the configured base URL changes. */
    private suspend fun api(): IcbmSyncApi {
        // The course config is read on every call, so a changed API URL takes effect on the next
        // request without restarting the app.
        val base = normalizeApiBaseUrl(repository.getCourseConfig().apiBaseUrl)
        cachedApi?.takeIf { it.first == base }?.let { return it.second }
        return retrofit(base).create(IcbmSyncApi::class.java).also { cachedApi = base to it }
    }

    private fun isOnline(): Boolean = networkMonitor.currentStatus().isOnline

    /**
     * Sends one call. With an email the stored token goes in the header (or a fresh one from a
     * login with password); without one the call is public. A body with ok false becomes an Error
     * with the server's message.
     */
    private suspend fun <T : Any> send(
        email: String?,
        password: String?,
        call: suspend (IcbmSyncApi, String) -> Response<T>
    ): ActionResult<T> {
        // Offline is decided before any token lookup or login, so nothing is sent and the token
        // stays as it is.
        if (!isOnline()) return ActionResult.Error(OFFLINE_MESSAGE)
        return try {
            val api = api()
            // The stored token is used first. Without one, a login with the password fetches and
            // saves a fresh token. When email is null, token stays null and the header is just
            // "Bearer " for public endpoints.
            val token = email?.let { authStore.getToken(it) ?: password?.let { pw -> login(api, email, pw) } }
            // An authenticated call with neither a stored token nor a password ends here without
            // any request being made.
            if (email != null && token == null) return ActionResult.Error(REAUTH_MESSAGE, requiresReauth = true)
            var response = call(api, "Bearer ${token.orEmpty()}")
            // A 401 is retried exactly once. The stale token is cleared first, so even when no
            // password is available the next call will not reuse it.
            if (response.code() == 401 && email != null) {
                authStore.clearToken(email)
                val renewed = password?.let { login(api, email, it) }
                    ?: return ActionResult.Error(errorMessage(response) ?: REAUTH_MESSAGE, requiresReauth = true)
                response = call(api, "Bearer $renewed")
            }
            when {
                // Reached when the retried call is refused again, or when a public call (email
                // null) gets a 401.
                response.code() == 401 ->
                    ActionResult.Error(errorMessage(response) ?: REAUTH_MESSAGE, requiresReauth = true)
                // For example, a 500 with no readable message becomes FAILURE_MESSAGE followed by
                // " (HTTP 500)".
                !response.isSuccessful -> ActionResult.Error(errorMessage(response) ?: "$FAILURE_MESSAGE (HTTP ${response.code()})")
                else -> unwrap(response.body())
            }
        } catch (e: IOException) {
            // Connection failures and timeouts are IOExceptions, so they are reported with the
            // same offline message as a missing network.
            ActionResult.Error(OFFLINE_MESSAGE)
        } catch (e: CancellationException) {
            // Cancellation must propagate. Because CancellationException is an
            // IllegalStateException and therefore a RuntimeException, this catch has to come
            // before the RuntimeException one.
            throw e
        } catch (e: RuntimeException) {
            // Other runtime failures, such as a JSON mapping error, are flagged as system errors
            // rather than as rejections by the server.
            ActionResult.Error(FAILURE_MESSAGE, isSystemError = true)
        }
    }

    /** Every response DTO carries ok and most carry message; read through their own adapters. */
    private fun <T : Any> unwrap(body: T?): ActionResult<T> {
        // The typed body is serialized back to a JSON value through its own adapter so that ok and
        // message can be read the same way for every DTO. A null body, or one that is not a JSON
        // object, becomes an Error.
        val json = body?.let { moshi.adapter(it.javaClass).toJsonValue(it) as? Map<*, *> }
            ?: return ActionResult.Error(FAILURE_MESSAGE)
        val message = json["message"] as? String ?: ""
        // Only an explicit false counts as failure; a body without ok is treated as success.
        // Example: ok false with a blank message gives Error(FAILURE_MESSAGE).
        return if (json["ok"] != false) ActionResult.Success(body, message)
        else ActionResult.Error(message.ifBlank { FAILURE_MESSAGE })
    }

    /**
     * Reading errorBody consumes it, so this is called at most once per response. Any parse
     * failure or a blank message returns null, and callers then fall back to their fixed texts.
     */
    private fun errorMessage(response: Response<*>): String? = runCatching {
        response.errorBody()?.string()?.let { moshi.adapter(RemoteGenericResponseDto::class.java).fromJson(it)?.message }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Returns null when the server refuses or returns a blank token. Network exceptions are not
     * caught here but propagate to the caller's catch.
     */
    private suspend fun login(api: IcbmSyncApi, identifier: String, password: String): String? {
        val body = api.loginRemote(RemoteAuthLoginRequestDto(identifier, password, deviceId)).body()
        if (body == null || !body.ok || body.apiToken.isBlank()) return null
        // Saving under the email the server reports means that a login by login name still stores
        // the token where a later getToken(email) finds it.
        authStore.saveToken(body.user?.email?.takeIf { it.isNotBlank() } ?: identifier, body.apiToken)
        return body.apiToken
    }

    /**
     * An Error passes through unchanged, and a Success keeps its message while its data is
     * transformed.
     */
    private inline fun <T, R> ActionResult<T>.map(transform: (T) -> R): ActionResult<R> = when (this) {
        is ActionResult.Success -> ActionResult.Success(transform(data), message)
        is ActionResult.Error -> this
    }

    // ---------------------------------------------------------------- auth and staff users

    suspend fun requiresInitialSetupResult(): Boolean? =
        (send(null, null) { api, _ -> api.checkSetupStatus() } as? ActionResult.Success)?.data?.requiresInitialSetup

    /**
     * A public call: email is null, so no token or login is involved and no 401 retry happens.
     */
    suspend fun setupInitialRemoteIfOnline(
        superEmail: String,
        superName: String,
        superPass: String,
        profEmail: String,
        profName: String,
        profPass: String
    ): ActionResult<RemoteUserDto?> = send(null, null) { api, _ ->
        api.setupInitialRemote(RemoteInitialSetupRequestDto(superEmail, superName, superPass, profEmail, profName, profPass, deviceId))
    }.map { it.user }

    /** Stores the API token; a refused login is an Error with requiresReauth. */
    suspend fun authenticateRemoteIfOnline(identifier: String, password: String): ActionResult<RemoteUserDto?> {
        // Unlike send, this goes straight to loginRemote, because the point is to obtain a token
        // rather than to use one.
        if (!isOnline()) return ActionResult.Error(OFFLINE_MESSAGE)
        return try {
            val response = api().loginRemote(RemoteAuthLoginRequestDto(identifier, password, deviceId))
            val body = response.body()
            if (body == null || !body.ok || body.apiToken.isBlank()) {
                // The message is chosen in order: the body's non-blank message, then the error
                // body's message, then LOGIN_REFUSED_MESSAGE. requiresReauth is set for 401, for
                // 403 or whenever the server sent a body; a bodiless 500, for example, does not
                // ask for the password again.
                ActionResult.Error(body?.message?.ifBlank { null } ?: errorMessage(response) ?: LOGIN_REFUSED_MESSAGE,
                    requiresReauth = response.code() == 401 || response.code() == 403 || body != null)
            } else {
                // Stores the token under the same key rule as login, so later send calls find it.
                authStore.saveToken(body.user?.email?.takeIf { it.isNotBlank() } ?: identifier, body.apiToken)
                ActionResult.Success(body.user, body.message)
            }
        } catch (e: IOException) {
            ActionResult.Error(OFFLINE_MESSAGE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            ActionResult.Error(FAILURE_MESSAGE, isSystemError = true)
        }
    }

    /**
     * Matches the local row by email and stores a hash of the password the user has just typed, so
     * an offline login can use the same credentials afterwards.
     */
    suspend fun upsertLocalUserFromRemote(dto: RemoteUserDto, password: String): UserEntity {
        val old = db.userDao().getByEmail(dto.email)
        val user = UserEntity(
            id = old?.id ?: 0,
            email = dto.email,
            login = dto.login.takeIf { it.isNotBlank() } ?: old?.login,
            name = dto.fullName.ifBlank { old?.name ?: dto.email },
            role = dto.role,
            passwordHash = PasswordHasher.hashPassword(password),
            permissionsJson = AdminPermissions.serializeMap(dto.permissions),
            isBlocked = dto.blocked,
            mustChangePassword = dto.mustChangePassword,
            createdAt = old?.createdAt ?: System.currentTimeMillis(),
            syncStatus = "SYNCED"
        )
        // An existing row is updated in place by its id; a new row returns a copy carrying the id
        // from insert.
        if (old != null) {
            db.userDao().update(user)
            return user
        }
        return user.copy(id = db.userDao().insert(user))
    }

    /**
     * Offline is checked here as well, so a missing network gives Offline without calling send.
     */
    suspend fun ensureValidRemoteSession(email: String, password: String?): RemoteSessionValidationResult {
        if (!isOnline()) return RemoteSessionValidationResult.Offline
        return when (val result = send(email, password) { api, token -> api.getCurrentActorRemote(token) }) {
            is ActionResult.Success -> RemoteSessionValidationResult.Authenticated
            is ActionResult.Error -> when {
                result.requiresReauth -> RemoteSessionValidationResult.NeedsReauth(result.message)
                // Errors are told apart by comparing the message with OFFLINE_MESSAGE, because an
                // IOException inside send arrives as an ordinary Error carrying that text.
                result.message == OFFLINE_MESSAGE -> RemoteSessionValidationResult.Offline
                else -> RemoteSessionValidationResult.ServerError(result.message)
            }
        }
    }

    /**
     * Reads only the local store and never contacts the server.
     */
    fun getStaffBearerToken(email: String): String? = authStore.getToken(email)

    suspend fun logoutRemoteIfOnline(email: String) {
        // The result is ignored. With no stored token, send returns a reauth Error without making
        // any request.
        send(email, null) { api, token -> api.logoutRemote(token) }
        // The token is cleared locally whatever the server answered, including when offline.
        authStore.clearToken(email)
    }

    /**
     * The current password doubles as the login password, so a 401 can be recovered with a fresh
     * token.
     */
    suspend fun changeOwnPasswordRemoteIfOnline(email: String, currentPassword: String, newPassword: String): ActionResult<RemoteGenericResponseDto> =
        send(email, currentPassword) { api, token ->
            api.changePasswordRemote(token, RemoteChangePasswordRequestDto(email, currentPassword, newPassword))
        }

    /**
     * No password is passed, so a missing or refused token ends as requiresReauth instead of
     * triggering a new login.
     */
    suspend fun fetchRemoteUsers(actorEmail: String): ActionResult<List<RemoteUserDto>> =
        send(actorEmail, null) { api, token -> api.listUsersRemote(token) }.map { it.users }

    suspend fun saveRemoteStaffUser(
        actorEmail: String,
        targetEmail: String,
        name: String,
        role: String,
        password: String,
        permissions: Map<String, Boolean>
    ): ActionResult<RemoteGenericResponseDto> = send(actorEmail, null) { api, token ->
        api.saveUserRemote(token, RemoteSaveUserRequestDto(targetEmail, name, role, password, permissions))
    }

    suspend fun toggleRemoteUserBlocked(actorEmail: String, targetEmail: String, block: Boolean): ActionResult<RemoteGenericResponseDto> =
        send(actorEmail, null) { api, token -> api.toggleBlockRemote(token, RemoteToggleBlockRequestDto(targetEmail, block)) }

    suspend fun fetchRemoteSecurityLogs(email: String): ActionResult<List<RemoteSecurityLogDto>> =
        send(email, null) { api, token -> api.getSecurityLogsRemote(token) }.map { it.logs }

    /** A one-time login link to oracao.php or testemunho.php, to open in the browser. */
    suspend fun createIntercessorWebHandoffUrl(email: String, targetPage: String, password: String?): ActionResult<String> =
        when (val result = send(email, password) { api, token ->
            api.createIntercessorWebHandoff(token, IntercessorHandoffRequestDto(targetPage))
        }) {
            is ActionResult.Error -> result
            is ActionResult.Success ->
                if (result.data.url.isBlank() || result.data.handoffToken.isBlank()) ActionResult.Error(result.message.ifBlank { FAILURE_MESSAGE })
                else ActionResult.Success(result.data.url, result.message)
        }

    // ---------------------------------------------------------------- synchronization

    /** Result ignored by callers: no-op offline or without a token or password. */
    suspend fun synchronizeSilentlyIfOnline(actorEmail: String, actorRole: String, portalPassword: String? = null) {
        // A blank email or no network returns at once, without reading the token store.
        if (actorEmail.isBlank() || !isOnline()) return
        // With neither a token nor a password there is nothing to authenticate with, so the run is
        // skipped instead of logging a FAILED sync.
        if (authStore.getToken(actorEmail) == null && portalPassword == null) return
        // Any Error that is returned and any exception that is thrown are dropped here.
        runCatching { synchronize(actorEmail, actorRole, portalPassword) }
    }

    suspend fun synchronizeAll(user: UserEntity, password: String?): ActionResult<SyncResponseDto> =
        synchronize(user.email, user.role, password)

    /**
     * Everything below runs under syncMutex, including the network call, so a slow server holds
     * the lock until send returns.
     */
    private suspend fun synchronize(email: String, role: String, password: String?): ActionResult<SyncResponseDto> = syncMutex.withLock {
        val config = repository.getCourseConfig()
        // The pending lists are read before sending. After the response they are compared with
        // fresh reads to detect rows that changed in the meantime.
        val students = db.studentDao().getPendingSync()
        val attempts = db.examAttemptDao().getPendingSync()
        val cards = db.digitalIdCardDao().getPendingSync()
        val certificates = db.certificateDao().getPendingSync()
        val deletions = db.pendingDeletionDao().getAll()
        val closedCodes = securityStore.getPendingRemoteClosures()
        val releasedModules = securityStore.getPendingModuleReleaseIds().toList()
        // Every module is sent, not only pending ones. The list is also the baseline for deciding
        // which module rows changed during the round trip.
        val modules = db.courseModuleDao().getAll()
        val request = SyncRequestDto(
            deviceId = deviceId,
            actorEmail = email,
            actorRole = role,
            lastSyncAt = config.lastSyncAt,
            students = students.map { it.toSyncDto() },
            attempts = attempts.map {
                // The DTO is built positionally, so the argument order must match SyncAttemptDto's
                // parameters.
                SyncAttemptDto(it.studentCode, it.attemptNumber, it.startedAt, it.finishedAt, it.durationSeconds, it.totalQuestions,
                    it.correctCount, it.wrongCount, it.scorePercent, it.passingThresholdUsed, it.approved, it.answersSummaryJson)
            },
            cards = cards.map { SyncCardDto(it.studentCode, it.authCode, it.statusLabel, it.approved, it.issuedAt, it.validUntil, it.verificationUrl) },
            certificates = certificates.map {
                SyncCertificateDto(it.studentCode, it.maskedCpf, it.workloadHours, it.authCode, it.signerName, it.completedAt, it.issuedAt, it.verificationUrl)
            },
            modules = modules.map {
                SyncModuleDto(it.id, it.orderNumber, it.title, it.subtitle, it.presentation, it.fullContent, it.didacticMaterial,
                    it.estimatedMinutes, it.isReleasedToStudents, it.releasedAt)
            },
            closedSessionCodes = closedCodes,
            deletedStudents = deletions.map { SyncDeletionDto(it.studentCode, it.cpf, it.deletedBy, it.deletedAt) },
            activeSession = activeSessionDto(config),
            releasedModuleChanges = releasedModules
        )
        // On any Error, a FAILED log row with sentCount 0 is written and the run returns. Nothing
        // is marked SYNCED and the pending deletions and closures stay queued.
        val response = when (val result = send(email, password) { api, token -> api.synchronize(token, request) }) {
            is ActionResult.Error -> {
                db.syncLogDao().insert(SyncLogEntity(direction = SYNC_DIRECTION, sentCount = 0, status = SyncLog.STATUS_FAILED, message = result.message))
                return@withLock result
            }
            is ActionResult.Success -> result.data
        }

        // Codes are uppercased on both sides, so a confirmed "ab12" matches a local "AB12".
        val confirmed = response.syncedStudentCodes.map { it.uppercase() }.toSet()
        // Only rows still as they were sent become SYNCED; a row changed during the round trip
        // keeps its change and stays pending for the next sync.
        val sentModules = modules.associateBy { it.id }
        // The status updates and the read-back of the modules happen in one transaction, so
        // currentModules reflects the same moment as the marking.
        val currentModules = db.withTransaction {
            val pendingStudents = db.studentDao().getPendingSync().toSet()
            // Data-class equality does the staleness check. Example: a student sent with updatedAt
            // 100 and edited to 120 meanwhile is no longer equal to any pending row, so it stays
            // pending. Students must also be confirmed by code; attempts, cards and certificates
            // only need to be unchanged.
            students.filter { it.studentCode.uppercase() in confirmed && it in pendingStudents }
                .forEach { db.studentDao().update(it.copy(syncStatus = "SYNCED")) }
            val pendingAttempts = db.examAttemptDao().getPendingSync().toSet()
            attempts.filter { it in pendingAttempts }.forEach { db.examAttemptDao().update(it.copy(syncStatus = "SYNCED")) }
            val pendingCards = db.digitalIdCardDao().getPendingSync().toSet()
            cards.filter { it in pendingCards }.forEach { db.digitalIdCardDao().update(it.copy(syncStatus = "SYNCED")) }
            val pendingCertificates = db.certificateDao().getPendingSync().toSet()
            certificates.filter { it in pendingCertificates }.forEach { db.certificateDao().update(it.copy(syncStatus = "SYNCED")) }
            db.courseModuleDao().getAll().associateBy { it.id }
        }
        // Only deletion entries whose codes the server confirmed are removed; the rest are sent
        // again on the next run.
        if (response.syncedDeletedCodes.isNotEmpty()) db.pendingDeletionDao().deleteByCodes(response.syncedDeletedCodes)
        // Every closure code that was sent is marked synced once the call succeeded; no per-code
        // confirmation is checked.
        securityStore.markRemoteClosureSynced(closedCodes)
        // A release id is cleared only when its module row is the same as when it was sent. An id
        // with no row in either map compares null to null and is also cleared.
        securityStore.clearPendingModuleReleaseIds(releasedModules.filter { currentModules[it] == sentModules[it] })
        // Students the server reports as deleted are purged locally through the repository.
        response.remoteDeletedStudentCodes.forEach { repository.purgeStudentLocallyByCode(it) }

        // Counts only the remote students that were actually written, so older or equal remote
        // rows are not counted as received.
        val received = response.remoteStudents.count { mergeRemoteStudent(it) }
        if (response.remoteModules.isNotEmpty()) {
            // A remote module is applied only when the local row did not change during the round
            // trip; a module missing from both maps compares null to null and is written.
            db.courseModuleDao().insertAll(response.remoteModules.filter { currentModules[it.id] == sentModules[it.id] }.map {
                CourseModuleEntity(it.id, it.orderNumber, it.title, it.subtitle, it.presentation, it.fullContent, it.didacticMaterial,
                    it.estimatedMinutes, it.isReleasedToStudents, it.releasedAt)
            })
        }
        // The config is read again, not reused from the start of the run, so only lastSyncAt
        // changes and edits made during the sync are kept.
        db.courseConfigDao().upsert(repository.getCourseConfig().copy(lastSyncAt = response.serverTimestamp))

        // Example: 3 of 5 pending students confirmed gives PARTIAL; with 0 students sent, 0 is not
        // less than 0, so the status is SUCCESS.
        val sentConfirmed = students.count { it.studentCode.uppercase() in confirmed }
        val message = "Sincronização concluída: $sentConfirmed de ${students.size} aluno(s) enviado(s), $received recebido(s)."
        db.syncLogDao().insert(
            SyncLogEntity(
                direction = SYNC_DIRECTION,
                sentCount = sentConfirmed,
                receivedCount = received,
                duplicatesDetected = response.duplicatesDetected,
                status = if (sentConfirmed < students.size) SyncLog.STATUS_PARTIAL else SyncLog.STATUS_SUCCESS,
                message = message
            )
        )
        ActionResult.Success(response, message)
    }

    /** A remote row replaces the local one only when it is newer; returns whether it was written. */
    private suspend fun mergeRemoteStudent(d: SyncStudentDto): Boolean {
        val old = db.studentDao().getByCode(d.studentCode)
        // Equal timestamps keep the local row. Example: local updatedAt 200 and remote 200 returns
        // false and writes nothing.
        if (old != null && old.updatedAt >= d.updatedAt) return false
        // Fields the DTO does not carry come from the local row: photoPath, examAuthorizedAt,
        // retakeAuthorized and the module unlocked flags, which start true for a new student. A
        // null remote photo URL, unlock hash or LGPD time also keeps the local value.
        val merged = StudentEntity(
            id = old?.id ?: 0,
            studentCode = d.studentCode,
            photoPath = old?.photoPath,
            remotePhotoUrl = d.photoUrl ?: old?.remotePhotoUrl,
            fullName = d.fullName, cpf = d.cpf, email = d.email, phone = d.phone, birthDate = d.birthDate,
            institutionName = d.institutionName, ecclesiasticalRole = d.ecclesiasticalRole,
            cep = d.cep, street = d.street, number = d.number, complement = d.complement,
            neighborhood = d.neighborhood, city = d.city, stateUf = d.stateUf,
            unlockPasswordHash = d.unlockPasswordHash ?: old?.unlockPasswordHash.orEmpty(),
            lgpdAccepted = d.lgpdAccepted, lgpdAcceptedAt = old?.lgpdAcceptedAt ?: d.enrolledAt,
            enrolledAt = d.enrolledAt, activatedAt = d.activatedAt, expiresAt = d.expiresAt,
            responsibleProfessor = d.responsibleProfessor,
            module1Unlocked = old?.module1Unlocked ?: true, module1StartedAt = d.module1StartedAt,
            module1StudentCompletedAt = d.module1StudentCompletedAt, module1CompletedAt = d.module1CompletedAt,
            module2Unlocked = old?.module2Unlocked ?: true, module2StartedAt = d.module2StartedAt,
            module2StudentCompletedAt = d.module2StudentCompletedAt, module2CompletedAt = d.module2CompletedAt,
            module3Unlocked = old?.module3Unlocked ?: true, module3StartedAt = d.module3StartedAt,
            module3StudentCompletedAt = d.module3StudentCompletedAt, module3CompletedAt = d.module3CompletedAt,
            examAuthorized = d.examAuthorized, examAuthorizedAt = old?.examAuthorizedAt, examWindowEndsAt = d.examWindowEndsAt,
            retakeAuthorized = old?.retakeAuthorized ?: false,
            studyCycle = d.studyCycle, failedAttemptsInCycle = d.failedAttemptsInCycle, requiresCourseRedo = d.requiresCourseRedo,
            lastExamReleasedBy = d.lastExamReleasedBy, lastExamReleasedAt = d.lastExamReleasedAt,
            releasedAttemptNumber = d.releasedAttemptNumber, status = d.status,
            isBlocked = d.isBlocked, previousStatusBeforeBlock = d.previousStatusBeforeBlock,
            blockedAt = d.blockedAt, blockedBy = d.blockedBy,
            updatedAt = d.updatedAt,
            syncStatus = "SYNCED"
        )
        // An existing row is updated by its id; a new student is inserted with id 0 so that one is
        // assigned.
        if (old != null) db.studentDao().update(merged) else db.studentDao().insert(merged)
        return true
    }

    /**
     * The photo is embedded only when photoPath names an existing file, and NO_WRAP keeps the
     * Base64 text free of line breaks. A blank unlock hash is sent as null.
     */
    private fun StudentEntity.toSyncDto() = SyncStudentDto(
        studentCode, fullName, cpf, email, phone, birthDate, institutionName, ecclesiasticalRole, cep, street, number,
        complement, neighborhood, city, stateUf, lgpdAccepted, enrolledAt, activatedAt, expiresAt, responsibleProfessor,
        module1StartedAt = module1StartedAt, module2StartedAt = module2StartedAt, module3StartedAt = module3StartedAt,
        module1StudentCompletedAt = module1StudentCompletedAt, module2StudentCompletedAt = module2StudentCompletedAt,
        module3StudentCompletedAt = module3StudentCompletedAt,
        module1CompletedAt = module1CompletedAt, module2CompletedAt = module2CompletedAt, module3CompletedAt = module3CompletedAt,
        examAuthorized = examAuthorized, examWindowEndsAt = examWindowEndsAt, studyCycle = studyCycle,
        failedAttemptsInCycle = failedAttemptsInCycle, requiresCourseRedo = requiresCourseRedo,
        lastExamReleasedBy = lastExamReleasedBy, lastExamReleasedAt = lastExamReleasedAt,
        releasedAttemptNumber = releasedAttemptNumber, status = status, isBlocked = isBlocked,
        previousStatusBeforeBlock = previousStatusBeforeBlock, blockedAt = blockedAt, blockedBy = blockedBy,
        updatedAt = updatedAt,
        photoBase64 = photoPath?.let(::File)?.takeIf { it.isFile }?.readBytes()?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
        photoUrl = remotePhotoUrl,
        unlockPasswordHash = unlockPasswordHash.ifBlank { null }
    )

    /**
     * Keys are module ids as strings, mapped to whether the module is released to students.
     */
    private suspend fun modulesState(): Map<String, Boolean> =
        db.courseModuleDao().getAll().associate { it.id.toString() to it.isReleasedToStudents }

    private suspend fun activeSessionDto(config: CourseConfigEntity): ActiveSessionSyncDto? {
        // Returns no session when the course is inactive or when the session code is null or
        // blank.
        val code = config.activeCourseSessionCode?.takeIf { config.courseActive && it.isNotBlank() } ?: return null
        // A missing professor email also means no session is sent.
        val email = config.activeCourseProfessorEmail?.takeIf { it.isNotBlank() } ?: return null
        // Missing values become an empty token, a start time of 0 and an empty validation code
        // rather than null. The web portal counts as enabled whenever a public URL is stored.
        return ActiveSessionSyncDto(
            sessionCode = code,
            professorEmail = email,
            accessToken = securityStore.getActiveAccessToken().orEmpty(),
            startedAt = config.activeCourseStartedAt ?: 0L,
            webPortalEnabled = !config.activeCoursePublicUrl.isNullOrBlank(),
            modulesState = modulesState(),
            location = locationStore.getForProfessor(email)?.toDto(code),
            alternativeValidationCode = securityStore.getActiveAlternativeValidationCode().orEmpty()
        )
    }

    // ---------------------------------------------------------------- course session

    /** Fire-and-forget form of registerRemoteCourseSessionResult. */
    suspend fun registerRemoteCourseSession(
        sessionCode: String,
        professorEmail: String,
        isOpen: Boolean,
        accessToken: String? = null,
        updateLocalState: Boolean = true
    ) {
        // The ActionResult is discarded.
        registerRemoteCourseSessionResult(sessionCode, professorEmail, isOpen, accessToken, updateLocalState)
    }

    /**
     * Opens (isOpen) or closes the turma on the server. A confirmed closure leaves the pending
     * closures; with updateLocalState an opened turma's public portal URL is saved in the config.
     */
    suspend fun registerRemoteCourseSessionResult(
        sessionCode: String,
        professorEmail: String,
        isOpen: Boolean,
        accessToken: String? = null,
        updateLocalState: Boolean = true,
        password: String? = null
    ): ActionResult<RemoteSessionResponseDto> {
        // The module state and the professor's location are read from local storage when the call
        // is made, so they reflect the moment the turma is opened or closed.
        val request = RemoteSessionRequestDto(
            sessionCode = sessionCode,
            professorEmail = professorEmail,
            active = isOpen,
            timestamp = System.currentTimeMillis(),
            accessToken = accessToken.orEmpty(),
            modulesState = modulesState(),
            location = locationStore.getForProfessor(professorEmail)?.toDto(sessionCode),
            alternativeValidationCode = securityStore.getActiveAlternativeValidationCode().orEmpty()
        )
        val result = send(professorEmail, password) { api, token -> api.registerCourseSession(token, request) }
        // Nothing changes locally on an Error, so a pending closure stays queued for synchronize.
        if (result is ActionResult.Success) {
            if (!isOpen) {
                securityStore.markRemoteClosureSynced(listOf(sessionCode))
            } else if (updateLocalState && result.data.publicPortalUrl.isNotBlank()) {
                // A blank portal URL in the response leaves the local session state untouched.
                repository.saveCourseSessionState(true, sessionCode, professorEmail, result.data.publicPortalUrl)
            }
        }
        return result
    }

    // ---------------------------------------------------------------- modules and students

    fun markModuleReleasePending(moduleId: Int) = securityStore.markPendingModuleRelease(moduleId)

    /**
     * A successful toggle clears the module's pending release id; on an Error it stays pending, so
     * the next synchronize carries it.
     */
    suspend fun toggleModuleReleaseRemote(
        professorEmail: String,
        courseId: Int,
        desiredState: Boolean,
        clientTimestamp: Long?,
        passwordTextFallback: String?
    ): ActionResult<RemoteToggleModuleResponseDto> = send(professorEmail, passwordTextFallback) { api, token ->
        api.toggleModuleReleaseRemote(token, RemoteToggleModuleRequestDto(courseId, desiredState, clientTimestamp))
    }.also { if (it is ActionResult.Success) securityStore.clearPendingModuleReleaseIds(listOf(courseId)) }

    /**
     * Sends the student's identity and exam state together with this module's start and completion
     * times.
     */
    suspend fun registerStudentModuleCompletionRemote(
        email: String,
        student: StudentEntity,
        moduleNumber: Int,
        completedAt: Long,
        portalPassword: String?
    ): ActionResult<RemoteCompleteStudentModuleResponseDto> = send(email, portalPassword) { api, token ->
        api.completeStudentModuleRemote(
            token,
            RemoteCompleteStudentModuleRequestDto(
                student.studentCode, student.cpf, moduleNumber, completedAt, student.examAuthorized, student.examWindowEndsAt,
                student.status, student.fullName, student.email, student.phone, student.responsibleProfessor,
                student.startedAtFor(moduleNumber), student.studentCompletedAtFor(moduleNumber)
            )
        )
    }

    /**
     * The student is identified to the server by both code and CPF.
     */
    suspend fun setStudentBlockedRemote(
        email: String,
        student: StudentEntity,
        blocked: Boolean,
        portalPassword: String?
    ): ActionResult<RemoteSetStudentBlockedResponseDto> = send(email, portalPassword) { api, token ->
        api.setStudentBlockedRemote(token, RemoteSetStudentBlockedRequestDto(student.studentCode, student.cpf, blocked))
    }

    /**
     * Passes lastExamReleasedAt as given by the caller; the student's own field is not used.
     */
    suspend fun authorizeExamRetakeRemote(
        professorEmail: String,
        student: StudentEntity,
        lastExamReleasedAt: Long,
        passwordTextFallback: String?
    ): ActionResult<RemoteAuthorizeExamRetakeResponseDto> = send(professorEmail, passwordTextFallback) { api, token ->
        api.authorizeExamRetakeRemote(token, RemoteAuthorizeExamRetakeRequestDto(student.studentCode, student.cpf, lastExamReleasedAt))
    }

    // ---------------------------------------------------------------- CEP and professor location

    /**
     * Asks the CEP service (base URL from the settings, the public service by default); when it
     * cannot be reached, asks the API's own lookup with the course professor's token.
     */
    suspend fun lookupCepOnline(cep: String): ActionResult<ViaCepResponse> {
        // Keeps digits only. Example: "01310-100" becomes "01310100".
        val digits = cep.filter { it.isDigit() }
        if (!isOnline()) return ActionResult.Error(OFFLINE_MESSAGE)
        // A missing or blank setting falls back to the public CEP service.
        val cepBase = prefs.getString(KEY_CEP_BASE_URL, null)?.trim()?.ifBlank { null } ?: DEFAULT_CEP_BASE_URL
        // Any exception, whether network, HTTP or parsing, yields null, and the lookup then moves
        // on to the API's own endpoint.
        val viaCep = runCatching {
            retrofit(if (cepBase.endsWith("/")) cepBase else "$cepBase/").create(ViaCepApi::class.java).lookupCep(digits)
        }.getOrNull()
        if (viaCep != null) {
            // A reply marked erro is final: the API fallback is not tried for a CEP the service
            // reports as unknown.
            return if (viaCep.erro == true) ActionResult.Error(CEP_NOT_FOUND_MESSAGE)
            else ActionResult.Success(viaCep, "Endereço preenchido pelo CEP.")
        }
        // Uses the active course professor's email, or else the oldest local professor. Without
        // either there is no token to use, so the lookup fails here.
        val email = repository.getCourseConfig().activeCourseProfessorEmail ?: db.userDao().getPrimaryProfessor()?.email
            ?: return ActionResult.Error(CEP_UNAVAILABLE_MESSAGE)
        return when (val result = send(email, null) { api, token -> api.lookupCepFromServer(token, digits) }) {
            is ActionResult.Error -> result
            is ActionResult.Success -> with(result.data) {
                // The server's result is mapped into the same ViaCepResponse shape, so callers
                // handle one type; the third field is left null.
                if (!found) ActionResult.Error(message.ifBlank { CEP_NOT_FOUND_MESSAGE })
                else ActionResult.Success(ViaCepResponse(cep, logradouro, null, bairro, localidade, uf), "Endereço preenchido pelo CEP.")
            }
        }
    }

    /**
     * hasLocation false gives null even when a location object is present.
     */
    suspend fun fetchProfessorLocation(email: String, password: String?): ActionResult<ProfessorLocationConfig?> =
        send(email, password) { api, token -> api.getProfessorLocation(token, email) }
            .map { response -> response.location?.takeIf { response.hasLocation }?.toConfig() }

    suspend fun saveProfessorLocation(
        config: ProfessorLocationConfig,
        password: String?,
        sessionCode: String
    ): ActionResult<ProfessorLocationConfig> {
        // Uses the location echoed by the server, or the config that was sent when the server
        // echoes none.
        val result = send(config.professorEmail, password) { api, token -> api.saveProfessorLocation(token, config.toDto(sessionCode)) }
            .map { it.location?.toConfig() ?: config }
        // The location is stored locally only after the server has accepted it.
        if (result is ActionResult.Success) locationStore.saveForProfessor(result.data)
        return result
    }

    /**
     * updatedAt travels as text, and toConfig parses it back.
     */
    private fun ProfessorLocationConfig.toDto(sessionCode: String) = ProfessorLocationDto(
        professorEmail, cep, street, number, neighborhood, city, stateUf, latitude, longitude, radiusMeters,
        updatedAt.toString(), effectiveValidationMode(), sessionCode
    )

    /**
     * An updatedAt that cannot be parsed becomes the current time.
     */
    private fun ProfessorLocationDto.toConfig() = ProfessorLocationConfig(
        professorEmail, cep, street, number, neighborhood, city, stateUf, latitude, longitude, radiusMeters,
        updatedAt.toLongOrNull() ?: System.currentTimeMillis(), validationMode
    )

    // ---------------------------------------------------------------- slides and audio

    suspend fun fetchProfessorSlideState(professorEmail: String, professorSessionPassword: String? = null): ActionResult<SlideStateResponseDto?> =
        send(professorEmail, professorSessionPassword) { api, token -> api.getProfessorSlideState(token) }

    /**
     * Needs the session code along with the desired state.
     */
    suspend fun toggleProfessorSlideState(
        professorEmail: String,
        active: Boolean,
        sessionCode: String,
        professorSessionPassword: String?
    ): ActionResult<SlideStateResponseDto> = send(professorEmail, professorSessionPassword) { api, token ->
        api.toggleProfessorSlide(token, SlideToggleRequestDto(active, sessionCode))
    }

    /**
     * Nullable fields are passed through as they are, so the request can leave the module, screen
     * or fullscreen unset.
     */
    suspend fun sendProfessorSlideControlCommand(
        professorEmail: String,
        command: String,
        moduleId: Int?,
        screen: Int?,
        fullscreenRequested: Boolean?,
        professorSessionPassword: String?
    ): ActionResult<SlideStateResponseDto> = send(professorEmail, professorSessionPassword) { api, token ->
        api.sendProfessorSlideControl(token, SlideControlRequestDto(command, moduleId, screen, fullscreenRequested))
    }

    /**
     * Every value of the player state goes in one request.
     */
    suspend fun sendRemoteAudioCommand(
        bearerEmail: String,
        sessionCode: String,
        command: String,
        audioEnabled: Boolean,
        moduleId: Int,
        trackId: String,
        relativePath: String,
        positionSeconds: Double,
        durationSeconds: Double,
        volume: Double,
        offlinePassword: String?
    ): ActionResult<RemoteAudioCommandResponseDto> = send(bearerEmail, offlinePassword) { api, token ->
        api.sendAudioCommand(
            token,
            RemoteAudioCommandRequestDto(sessionCode, command, audioEnabled, moduleId, trackId, relativePath, positionSeconds, durationSeconds, volume)
        )
    }

    // ---------------------------------------------------------------- server backups and integrity

    suspend fun listServerBackups(email: String): ActionResult<ServerBackupListResponseDto> =
        send(email, null) { api, token -> api.listServerBackups(token) }

    /**
     * A Success may carry null when the response has no backup item.
     */
    suspend fun createServerBackup(email: String): ActionResult<ServerBackupItemDto?> =
        send(email, null) { api, token -> api.createServerBackup(token) }.map { it.backup }

    /**
     * Only the server's message is kept as the result.
     */
    suspend fun restoreServerBackup(email: String, fileName: String): ActionResult<String> =
        send(email, null) { api, token -> api.restoreServerBackup(token, ServerRestoreRequestDto(fileName)) }.map { it.message }

    /**
     * The result is the server's message text.
     */
    suspend fun updateServerBaseline(email: String): ActionResult<String> =
        send(email, null) { api, token -> api.updateServerBaseline(token) }.map { it.message }

    suspend fun verifyServerIntegrity(email: String): ActionResult<ServerIntegrityResponseDto> =
        send(email, null) { api, token -> api.verifyServerIntegrity(token) }

    // ---------------------------------------------------------------- intercessor portal

    suspend fun fetchPrayerRequestsPage(email: String, password: String?): ActionResult<PrayerOrTestimonyListResponseDto> =
        fetchIntercessorPage(email, password, isTestimony = false)

    /**
     * Shares fetchIntercessorPage with the prayer list; only the endpoint and the cache key
     * differ.
     */
    suspend fun fetchTestimoniesPage(email: String, password: String?): ActionResult<PrayerOrTestimonyListResponseDto> =
        fetchIntercessorPage(email, password, isTestimony = true)

    /** The page's fixed message is kept for getCachedFixedMessage. */
    private suspend fun fetchIntercessorPage(email: String, password: String?, isTestimony: Boolean) =
        send(email, password) { api, token ->
            if (isTestimony) api.listTestimoniesRemote(token) else api.listPrayerRequestsRemote(token)
        }.also { result ->
            val fixed = (result as? ActionResult.Success)?.data?.fixedMessage ?: return@also
            // Stored as JSON under the page's own key. A Success without a fixed message leaves
            // the previous cache untouched.
            prefs.edit().putString(fixedMessageKey(isTestimony), moshi.adapter(FixedMessageDto::class.java).toJson(fixed)).apply()
        }

    /**
     * A missing entry or stored text that no longer parses gives null.
     */
    fun getCachedFixedMessage(isTestimony: Boolean): FixedMessageDto? =
        prefs.getString(fixedMessageKey(isTestimony), null)?.let {
            runCatching { moshi.adapter(FixedMessageDto::class.java).fromJson(it) }.getOrNull()
        }

    /**
     * Prayer and testimony pages keep separate caches.
     */
    private fun fixedMessageKey(isTestimony: Boolean) = if (isTestimony) "fixed_message_testimony" else "fixed_message_prayer"

    // ---------------------------------------------------------------- card photos

    /** Returns the card with a usable photo: its own, the student's, or the student's remote photo downloaded. */
    suspend fun ensureCardPhotoReady(card: DigitalIdCardEntity): DigitalIdCardEntity {
        // Only the card half of the returned pair is used.
        val resolved = repository.resolveAndPersistCardPhoto(card).first
        // When the card already has a valid local image, nothing is downloaded.
        if (PhotoOrientationHelper.isValidLocalImageFile(resolved.photoPath)) return resolved
        // The student is found by id, then by code; without either, the card is returned as
        // resolved.
        val student = db.studentDao().getById(card.studentId) ?: db.studentDao().getByCode(card.studentCode) ?: return resolved
        if (!downloadStudentPhoto(student)) return resolved
        // Resolves again after the download so the card picks up the student's new photoPath.
        return repository.resolveAndPersistCardPhoto(resolved).first
    }

    /**
     * Cards are handled one by one, and a failure on one card does not stop the others.
     */
    suspend fun backfillMissingCardPhotos() {
        db.digitalIdCardDao().getAll()
            .filter { !PhotoOrientationHelper.isValidLocalImageFile(it.photoPath) }
            .forEach { runCatching { ensureCardPhotoReady(it) } }
    }

    /** Tries the student's remote photo URL, then foto.php?codigo=; stores a decodable image as the student's photo. */
    private suspend fun downloadStudentPhoto(student: StudentEntity): Boolean {
        // Offline returns false at once, and the card keeps whatever photo it had.
        if (!isOnline()) return false
        val base = normalizeApiBaseUrl(repository.getCourseConfig().apiBaseUrl)
        // listOfNotNull drops URLs that cannot be resolved; the rest are tried in order.
        val urls = listOfNotNull(
            StudentPhotoUrlResolver.resolveRemotePhotoUrl(student.remotePhotoUrl, base),
            StudentPhotoUrlResolver.buildFallbackFotoPhpUrl(student.studentCode, base)
        )
        // Every attempt writes the same per-student file, so a later URL overwrites an earlier
        // invalid download.
        val file = File(context.filesDir, "student_photos/${student.studentCode}.jpg")
        // The OkHttp execute call blocks, so the loop runs on the IO dispatcher.
        val saved = withContext(Dispatchers.IO) {
            // any stops at the first URL that yields a valid image.
            urls.any { url ->
                val bytes = runCatching {
                    // A non-success status, an empty body or an exception gives null and moves on
                    // to the next URL.
                    httpClient.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
                }.getOrNull() ?: return@any false
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                // A file that is not a decodable image is deleted, so a later check never sees a
                // broken photo.
                PhotoOrientationHelper.isValidLocalImageFile(file.path).also { valid -> if (!valid) file.delete() }
            }
        }
        // The student row is updated only after a valid image is saved.
        if (saved) db.studentDao().update(student.copy(photoPath = file.path))
        return saved
    }

    /**
     * These message texts are shown to users. OFFLINE_MESSAGE is also compared by value in
     * ensureValidRemoteSession, so changing it changes only the wording, not that comparison.
     */
    companion object {
        const val OFFLINE_MESSAGE = "Sem conexão com o servidor. Os dados continuam salvos neste aparelho."
        const val REAUTH_MESSAGE = "Sua sessão online expirou. Confirme sua senha para continuar."
        const val LOGIN_REFUSED_MESSAGE = "E-mail/login ou senha inválidos no servidor."
        const val FAILURE_MESSAGE = "O servidor não confirmou a operação."
        const val CEP_NOT_FOUND_MESSAGE = "CEP não encontrado."
        const val CEP_UNAVAILABLE_MESSAGE = "Não foi possível consultar o CEP agora."
        /**
         * Written as the direction of every sync log row, whether it succeeded or failed.
         */
        private const val SYNC_DIRECTION = "BIDIRECIONAL"

        /** Settings of the remote client: the CEP service's base URL and the cached fixed messages. */
        const val PREFS_NAME = "icbm_remote_settings"
        /**
         * Key in PREFS_NAME read by lookupCepOnline.
         */
        const val KEY_CEP_BASE_URL = "cep_service_base_url"
        /**
         * Has a trailing slash already, as Retrofit requires.
         */
        const val DEFAULT_CEP_BASE_URL = "https://viacep.com.br/"

        /**
         * Adapters are looked up by exact Class. A type that is not in the map falls through to
         * Moshi's built-in adapters.
         */
        private val adapterFactories: Map<Class<*>, (Moshi) -> JsonAdapter<*>> = mapOf(
            ActiveSessionSyncDto::class.java to ::ActiveSessionSyncDtoJsonAdapter, CepLookupDto::class.java to ::CepLookupDtoJsonAdapter,
            FixedMessageDto::class.java to ::FixedMessageDtoJsonAdapter,
            IntercessorHandoffRequestDto::class.java to ::IntercessorHandoffRequestDtoJsonAdapter,
            IntercessorHandoffResponseDto::class.java to ::IntercessorHandoffResponseDtoJsonAdapter,
            LocationResponseDto::class.java to ::LocationResponseDtoJsonAdapter,
            PrayerOrTestimonyItemDto::class.java to ::PrayerOrTestimonyItemDtoJsonAdapter,
            PrayerOrTestimonyListResponseDto::class.java to ::PrayerOrTestimonyListResponseDtoJsonAdapter,
            ProfessorLocationDto::class.java to ::ProfessorLocationDtoJsonAdapter,
            RemoteAudioCommandRequestDto::class.java to ::RemoteAudioCommandRequestDtoJsonAdapter,
            RemoteAudioCommandResponseDto::class.java to ::RemoteAudioCommandResponseDtoJsonAdapter,
            RemoteAuthLoginRequestDto::class.java to ::RemoteAuthLoginRequestDtoJsonAdapter,
            RemoteAuthResponseDto::class.java to ::RemoteAuthResponseDtoJsonAdapter,
            RemoteAuthorizeExamRetakeRequestDto::class.java to ::RemoteAuthorizeExamRetakeRequestDtoJsonAdapter,
            RemoteAuthorizeExamRetakeResponseDto::class.java to ::RemoteAuthorizeExamRetakeResponseDtoJsonAdapter,
            RemoteChangePasswordRequestDto::class.java to ::RemoteChangePasswordRequestDtoJsonAdapter,
            RemoteCompleteStudentModuleRequestDto::class.java to ::RemoteCompleteStudentModuleRequestDtoJsonAdapter,
            RemoteCompleteStudentModuleResponseDto::class.java to ::RemoteCompleteStudentModuleResponseDtoJsonAdapter,
            RemoteGenericResponseDto::class.java to ::RemoteGenericResponseDtoJsonAdapter,
            RemoteInitialSetupRequestDto::class.java to ::RemoteInitialSetupRequestDtoJsonAdapter,
            RemoteSaveUserRequestDto::class.java to ::RemoteSaveUserRequestDtoJsonAdapter,
            RemoteSecurityLogDto::class.java to ::RemoteSecurityLogDtoJsonAdapter,
            RemoteSecurityLogsResponseDto::class.java to ::RemoteSecurityLogsResponseDtoJsonAdapter,
            RemoteSessionRequestDto::class.java to ::RemoteSessionRequestDtoJsonAdapter,
            RemoteSessionResponseDto::class.java to ::RemoteSessionResponseDtoJsonAdapter,
            RemoteSetStudentBlockedRequestDto::class.java to ::RemoteSetStudentBlockedRequestDtoJsonAdapter,
            RemoteSetStudentBlockedResponseDto::class.java to ::RemoteSetStudentBlockedResponseDtoJsonAdapter,
            RemoteToggleBlockRequestDto::class.java to ::RemoteToggleBlockRequestDtoJsonAdapter,
            RemoteToggleModuleRequestDto::class.java to ::RemoteToggleModuleRequestDtoJsonAdapter,
            RemoteToggleModuleResponseDto::class.java to ::RemoteToggleModuleResponseDtoJsonAdapter,
            RemoteUserDto::class.java to ::RemoteUserDtoJsonAdapter,
            RemoteUsersListResponseDto::class.java to ::RemoteUsersListResponseDtoJsonAdapter,
            ServerBackupCreateResponseDto::class.java to ::ServerBackupCreateResponseDtoJsonAdapter,
            ServerBackupItemDto::class.java to ::ServerBackupItemDtoJsonAdapter,
            ServerBackupListResponseDto::class.java to ::ServerBackupListResponseDtoJsonAdapter,
            ServerIntegrityFileDto::class.java to ::ServerIntegrityFileDtoJsonAdapter,
            ServerIntegrityResponseDto::class.java to ::ServerIntegrityResponseDtoJsonAdapter,
            ServerRestoreRequestDto::class.java to ::ServerRestoreRequestDtoJsonAdapter,
            SlideControlRequestDto::class.java to ::SlideControlRequestDtoJsonAdapter,
            SlideStateResponseDto::class.java to ::SlideStateResponseDtoJsonAdapter,
            SlideToggleRequestDto::class.java to ::SlideToggleRequestDtoJsonAdapter,
            SyncAttemptDto::class.java to ::SyncAttemptDtoJsonAdapter, SyncCardDto::class.java to ::SyncCardDtoJsonAdapter,
            SyncCertificateDto::class.java to ::SyncCertificateDtoJsonAdapter, SyncDeletionDto::class.java to ::SyncDeletionDtoJsonAdapter,
            SyncModuleDto::class.java to ::SyncModuleDtoJsonAdapter, SyncRequestDto::class.java to ::SyncRequestDtoJsonAdapter,
            SyncResponseDto::class.java to ::SyncResponseDtoJsonAdapter, SyncStudentDto::class.java to ::SyncStudentDtoJsonAdapter,
            ViaCepResponse::class.java to ::ViaCepResponseJsonAdapter
        )

        /** The committed adapters, made null-safe as Moshi does for generated ones. */
        private val moshi: Moshi = Moshi.Builder()
            .add(JsonAdapter.Factory { type, annotations, m ->
                if (annotations.isEmpty()) adapterFactories[type]?.invoke(m)?.nullSafe() else null
            })
            .build()

        fun normalizeApiBaseUrl(url: String): String {
            // A blank value falls back to the entity's default URL, which then goes through the
            // same https and slash rules.
            var normalized = url.trim().ifBlank { CourseConfigEntity().apiBaseUrl }
            // The host is the text after the scheme, cut at the first slash and the port colon,
            // then lowercased. Without "://", substringAfter returns the whole string.
            val host = normalized.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
            if (normalized.startsWith("http://", ignoreCase = true) && host != "localhost" && host != "127.0.0.1") {
                normalized = "https://" + normalized.substring(7)
            }
            // Appends a slash only when one is missing, so the result ends in exactly one added
            // slash.
            return if (normalized.endsWith("/")) normalized else "$normalized/"
        }
    }
}
