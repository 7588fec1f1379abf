/*
 * Runs SyncRepository against HTTP servers that StandInServers starts in a temporary folder, with
 * Robolectric shadows switching connectivity on and off. Each test gets a fresh in-memory database
 * whose course config points at those servers, and a CEP lookup URL kept in SyncRepository's
 * shared preferences. A professor is set up on the server first and then copied into the local
 * user table with a bearer token. After that, tests push and pull students, handle expired tokens
 * and offline states, and call the server's other endpoints. Tests also read the servers' store
 * directly to check what arrived.
 */
package com.example.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.PasswordHasher
import com.example.core.util.PhotoOrientationHelper
import com.example.core.util.ProfessorLocationConfig
import com.example.data.local.AppDatabase
import com.example.data.local.CourseConfigEntity
import com.example.data.local.DatabaseInitializer
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.StudentEntity
import com.example.data.local.SyncLog
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkMonitor
import com.example.data.remote.SyncStudentDto
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServers

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncRepositoryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    /**
     * The same preferences file SyncRepository reads, so writing the CEP base URL here redirects
     * its lookups.
     */
    private val settings = ctx.getSharedPreferences(SyncRepository.PREFS_NAME, Context.MODE_PRIVATE)
    private lateinit var servers: StandInServers
    private lateinit var db: AppDatabase
    private lateinit var repo: IcbmRepository
    private lateinit var sync: SyncRepository

    @Before
    fun start() = runBlocking {
        // A new server instance per test in its own temporary folder, so server-side users, tokens
        // and tables start empty.
        servers = StandInServers.start(tmp.newFolder("stand-in"))
        db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
        repo = IcbmRepository(ctx, db)
        // Config, CEP URL and connectivity must be in place before SyncRepository is built,
        // because it reads them through the database, the preferences and NetworkMonitor.
        db.courseConfigDao().upsert(CourseConfigEntity(apiBaseUrl = servers.baseUrl))
        settings.edit().putString(SyncRepository.KEY_CEP_BASE_URL, servers.cepBaseUrl).commit()
        setOnline(true)
        sync = SyncRepository(ctx, db, NetworkMonitor(ctx), repo)
    }

    @After
    fun stop() {
        runCatching { servers.stop() }
        db.close()
    }

    /** NetworkMonitor reads the active network's capabilities: INTERNET means online. */
    private fun setOnline(online: Boolean) {
        // The capabilities are only set when going online. Offline relies on the default network
        // being inactive.
        shadowOf(cm).setDefaultNetworkActive(online)
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    private fun <T> ok(r: ActionResult<T>): T =
        (r as? ActionResult.Success)?.data ?: throw AssertionError((r as ActionResult.Error).message)

    private fun err(r: ActionResult<*>): ActionResult.Error = r as ActionResult.Error

    /** Initial setup on the stand-in, then the professor's login mirrored locally. */
    private suspend fun professor(): UserEntity {
        // Setup runs on the server, the professor logs in remotely, and the returned user is
        // stored locally with the password hashed. This is why the local hash check in the first
        // test passes.
        ok(sync.setupInitialRemoteIfOnline(SUPER, "Super Admin", PW, PROF, "Professor Um", PW))
        return sync.upsertLocalUserFromRemote(ok(sync.authenticateRemoteIfOnline(PROF, PW))!!, PW)
    }

    private suspend fun student(prof: UserEntity, photo: String? = null): StudentEntity = ok(repo.registerStudent(prof.email, prof.role,
        StudentRegistrationInput(photo, "Ana Maria Souza", "529.982.247-25", "ana@exemplo.com.br", "11987654321", "10/05/1990",
            "Igreja Central", "Membro", "01310100", "Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", true, "senha123"), false))

    @Test
    fun initialSetupLoginStoresTokenAndWrongPasswordIsRefused() = runBlocking<Unit> {
        assertEquals(true, sync.requiresInitialSetupResult())
        val prof = professor()
        assertEquals(false, sync.requiresInitialSetupResult())
        assertEquals("PROFESSOR", prof.role)
        assertNotNull(sync.getStaffBearerToken(PROF))
        assertTrue(PasswordHasher.verifyPassword(PW, db.userDao().getByEmail(PROF)!!.passwordHash))
        assertEquals(RemoteSessionValidationResult.Authenticated, sync.ensureValidRemoteSession(PROF, null))
        // A wrong password is reported as needing re-authentication, not as an offline error.
        assertTrue(err(sync.authenticateRemoteIfOnline(PROF, "senha-errada")).requiresReauth)
    }

    @Test
    fun synchronizeAllSendsLocalStudentsAndReceivesTheStandInsOnes() = runBlocking<Unit> {
        val prof = professor()
        val local = student(prof)
        ok(sync.synchronizeAll(prof, null))
        assertEquals("SYNCED", db.studentDao().getByCode(local.studentCode)!!.syncStatus)
        val store = servers.remote.store
        // The server's students table is keyed by student code, and its records keep the DTO
        // fields by name.
        val held = store.table("students")
        assertEquals(local.fullName, held.getValue(local.studentCode)["fullName"])

        // A student another device sent to the server arrives in the local table.
        val other = store.read<SyncStudentDto>(held.getValue(local.studentCode))
            .copy(studentCode = "ICBM-REMOTO", fullName = "Bruno Remoto", cpf = "111.444.777-35", updatedAt = store.now())
        held["ICBM-REMOTO"] = store.record(other, "serverAt" to store.now())
        store.save("students", held)
        ok(sync.synchronizeAll(prof, null))
        assertEquals("Bruno Remoto", db.studentDao().getByCode("ICBM-REMOTO")?.fullName)
        assertEquals(SyncLog.STATUS_SUCCESS, db.syncLogDao().observeAll().first().first().status)
    }

    @Test
    fun changesMadeWhileTheSyncIsOutStayPendingAndReachTheServerNextTime() = runBlocking<Unit> {
        DatabaseInitializer(db).ensureInitialized()
        val prof = professor()
        val local = student(prof)
        var started: Long? = null
        // The hook fires once, on the first sync.php request, and clears itself first so the
        // changes it makes cannot trigger it again. It starts module 1 and releases the module
        // while the sync is in progress.
        servers.remote.onRequest = { path ->
            if (path.endsWith("sync.php")) runBlocking {
                servers.remote.onRequest = null
                started = ok(repo.startModuleForStudent(local.id, 1)).module1StartedAt
                ok(repo.setModuleReleaseByProfessor(prof, 1, true))
                sync.markModuleReleasePending(1)
            }
        }
        ok(sync.synchronizeAll(prof, null))
        assertNotNull(started)
        val kept = db.studentDao().getByCode(local.studentCode)!!
        assertEquals(started, kept.module1StartedAt)
        // The change made during the sync is kept rather than overwritten by the sync's result,
        // and the student stays PENDING_UPDATE until the next sync.
        assertEquals("PENDING_UPDATE", kept.syncStatus)
        assertTrue(db.courseModuleDao().getById(1)!!.isReleasedToStudents)

        ok(sync.synchronizeAll(prof, null))
        val store = servers.remote.store
        // The second sync sends both the module start time and the release flag, and only then is
        // the student marked SYNCED.
        assertEquals(started, store.read<SyncStudentDto>(store.table("students").getValue(local.studentCode)).module1StartedAt)
        assertEquals(true, store.table("modules").getValue("1")["isReleasedToStudents"])
        assertEquals("SYNCED", db.studentDao().getByCode(local.studentCode)!!.syncStatus)
    }

    @Test
    fun refusedTokenNeedsReauthUnlessThePasswordRenewsIt() = runBlocking<Unit> {
        val prof = professor()
        // With tokens expired, a sync without a password asks for re-authentication. Passing the
        // password lets the sync renew the token and succeed.
        servers.expireTokens()
        assertTrue(err(sync.synchronizeAll(prof, null)).requiresReauth)
        assertTrue(sync.ensureValidRemoteSession(PROF, null) is RemoteSessionValidationResult.NeedsReauth)
        ok(sync.synchronizeAll(prof, PW))
        assertNotNull(sync.getStaffBearerToken(PROF))
    }

    @Test
    fun cepLookupAnswersFromTheCepServiceThenFromTheApi() = runBlocking<Unit> {
        // Both CEP forms, with and without the hyphen, are accepted, and an unknown CEP gives the
        // fixed not-found message.
        assertEquals("Praça da Sé", ok(sync.lookupCepOnline("01001-000")).logradouro)
        assertEquals(SyncRepository.CEP_NOT_FOUND_MESSAGE, err(sync.lookupCepOnline("99999999")).message)
        // CEP service not answering: location.php?action=cep with the professor's token.
        professor()
        // Points the CEP URL at the API server, so the lookup is answered by the API's location
        // endpoint, which needs the professor's token from professor().
        settings.edit().putString(SyncRepository.KEY_CEP_BASE_URL, servers.baseUrl).commit()
        assertEquals("Avenida Paulista", ok(sync.lookupCepOnline("01310100")).logradouro)
    }

    @Test
    fun nothingIsSentOfflineAndAStoppedServerGivesTheOfflineResult() = runBlocking<Unit> {
        val prof = professor()
        student(prof)
        setOnline(false)
        // Offline, the sync is refused before any request, so the server's students table stays
        // empty.
        assertEquals(SyncRepository.OFFLINE_MESSAGE, err(sync.synchronizeAll(prof, PW)).message)
        assertTrue(servers.remote.store.table("students").isEmpty())
        setOnline(true)
        // A stopped server while connected yields the same offline message, not a reauth demand,
        // and session validation reports Offline.
        servers.stop()
        val stopped = err(sync.synchronizeAll(prof, PW))
        assertEquals(SyncRepository.OFFLINE_MESSAGE, stopped.message)
        assertFalse(stopped.requiresReauth)
        assertEquals(RemoteSessionValidationResult.Offline, sync.ensureValidRemoteSession(PROF, PW))
    }

    @Test
    fun courseSessionOpensAndClosesAndStudentActionsNeedTheStudentOnTheServer() = runBlocking<Unit> {
        val prof = professor()
        val local = student(prof)
        // Opening a session stores the public portal URL in the local config. Blocking a student
        // remotely fails until a sync has placed that student on the server.
        val open = ok(sync.registerRemoteCourseSessionResult(CODE, PROF, true, "portal-token"))
        assertEquals(open.publicPortalUrl, repo.getCourseConfig().activeCoursePublicUrl)
        assertFalse(sync.setStudentBlockedRemote(PROF, local, true, null) is ActionResult.Success)
        ok(sync.synchronizeAll(prof, null))
        assertEquals("BLOQUEADO", ok(sync.setStudentBlockedRemote(PROF, local, true, null)).status)
        ok(sync.registerRemoteCourseSessionResult(CODE, PROF, false))
    }

    // ---- the server's other endpoints ----

    @Test
    fun serverBackupsIntegrityAndSecurityLogs() = runBlocking<Unit> {
        professor()
        ok(sync.authenticateRemoteIfOnline(SUPER, PW))
        sync.authenticateRemoteIfOnline(PROF, "senha-errada")
        assertTrue(ok(sync.fetchRemoteSecurityLogs(SUPER)).any { it.action == "LOGIN_FAILED" })
        assertFalse(sync.fetchRemoteSecurityLogs(PROF) is ActionResult.Success)

        // Only the superadmin can read security logs; the failed professor login shows up there as
        // LOGIN_FAILED.
        val backup = ok(sync.createServerBackup(SUPER))!!
        assertTrue(ok(sync.listServerBackups(SUPER)).backups.single { it.fileName == backup.fileName }.verified)
        // After a baseline, users.json reads OK. Saving a staff user makes it MODIFICADO, and
        // restoring the earlier backup removes that user. An unknown backup name is refused.
        ok(sync.updateServerBaseline(SUPER))
        suspend fun usersFile() = ok(sync.verifyServerIntegrity(SUPER)).files.single { it.path == "users.json" }.status
        assertEquals("OK", usersFile())
        ok(sync.saveRemoteStaffUser(SUPER, INTER, "Irmã Intercessora", "INTERCESSOR", PW, emptyMap()))
        assertEquals("MODIFICADO", usersFile())
        ok(sync.restoreServerBackup(SUPER, backup.fileName))
        assertTrue(ok(sync.fetchRemoteUsers(SUPER)).none { it.email == INTER })
        assertFalse(sync.restoreServerBackup(SUPER, "nenhum.zip") is ActionResult.Success)
    }

    @Test
    fun intercessorListsCacheTheFixedMessageAndHandoffGivesAOneTimeUrl() = runBlocking<Unit> {
        professor()
        assertNull(sync.getCachedFixedMessage(isTestimony = false))
        val prayers = ok(sync.fetchPrayerRequestsPage(PROF, null))
        // Fetching prayer requests fills the cached fixed message that was null before.
        assertEquals(prayers.fixedMessage, sync.getCachedFixedMessage(isTestimony = false))
        assertEquals("TESTEMUNHO", ok(sync.fetchTestimoniesPage(PROF, null)).type)
        // The handoff URL is built for oracao.php, while painel.php is refused.
        assertTrue(ok(sync.createIntercessorWebHandoffUrl(PROF, "oracao.php", null)).contains("oracao.php?"))
        assertFalse(sync.createIntercessorWebHandoffUrl(PROF, "painel.php", null) is ActionResult.Success)
    }

    @Test
    fun professorLocationSlidesAndAudioCommands() = runBlocking<Unit> {
        professor()
        val location = ProfessorLocationConfig(PROF, "01310100", "", "", "", "São Paulo", "SP", 0.0, 0.0, 50)
        // A location with an empty city is refused. Once saved, the location can be read back.
        assertFalse(sync.saveProfessorLocation(location.copy(city = ""), null, CODE) is ActionResult.Success)
        ok(sync.saveProfessorLocation(location, null, CODE))
        assertEquals("São Paulo", ok(sync.fetchProfessorLocation(PROF, null))?.city)

        // Before activation the slide state reports that it is not active and commands are
        // refused. Each accepted command raises controlSeq by one.
        assertTrue(ok(sync.fetchProfessorSlideState(PROF))!!.message.contains("não está ativo"))
        assertFalse(sync.sendProfessorSlideControlCommand(PROF, "next_screen", null, null, null, null) is ActionResult.Success)
        val active = ok(sync.toggleProfessorSlideState(PROF, true, CODE, null))
        assertTrue(active.slideActive)
        val selected = ok(sync.sendProfessorSlideControlCommand(PROF, "select_module", 1, null, null, null))
        assertEquals(1, selected.activeModule)
        assertEquals(active.controlSeq + 1, selected.controlSeq)

        // Audio commands are refused without an open course session. The first accepted PLAY is
        // command 1.
        assertFalse(sync.sendRemoteAudioCommand(PROF, CODE, "PLAY", true, 1, "", "", 0.0, 0.0, 1.0, null) is ActionResult.Success)
        ok(sync.registerRemoteCourseSessionResult(CODE, PROF, true, "portal-token"))
        val played = ok(sync.sendRemoteAudioCommand(PROF, CODE, "PLAY", true, 1, "", "", 0.0, 0.0, 1.0, null))
        assertEquals("PLAYING", played.playbackState)
        assertEquals(1L, played.commandSeq)
    }

    @Test
    fun cardPhotosAreDownloadedFromTheServerWhenOnline() = runBlocking<Unit> {
        val prof = professor()
        val photo = File(ctx.filesDir, "foto.png")
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        // Random pixels keep the PNG from compressing to almost nothing, so the photo is a real
        // image file of meaningful size.
        for (x in 0 until 48) for (y in 0 until 48) bitmap.setPixel(x, y, Random.nextInt())
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val local = student(prof, photo.path)
        ok(sync.synchronizeAll(prof, null))
        // After the sync has uploaded the photo, the local file is deleted so that the card can
        // only get its photo from the server.
        File(db.studentDao().getByCode(local.studentCode)!!.photoPath!!).delete()
        val card = DigitalIdCardEntity(0, local.id, 0, local.studentCode, local.fullName, local.cpf, "", "", null,
            "AUTH-1", "APROVADO", true, 0L, 0L, "")
        db.digitalIdCardDao().insert(card)

        setOnline(false)
        // Offline, ensureCardPhotoReady leaves the path null. Back online, the backfill downloads
        // the photo and stores a valid image path on the card.
        assertNull(sync.ensureCardPhotoReady(card).photoPath)
        setOnline(true)
        sync.backfillMissingCardPhotos()
        assertTrue(PhotoOrientationHelper.isValidLocalImageFile(db.digitalIdCardDao().getByAuthCode("AUTH-1")!!.photoPath))
    }

    private companion object {
        const val SUPER = "super@icbm.org"
        const val PROF = "prof@icbm.org"
        const val INTER = "intercessora@icbm.org"
        const val PW = "senhaForte1"
        const val CODE = "ICBM-8161"
    }
}
