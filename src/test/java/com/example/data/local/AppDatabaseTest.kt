/*
 * Covers AppDatabase from three sides: a hand-built version-1 file must migrate to the current
 * schema with its rows converted, DatabaseInitializer must seed the course config, modules and
 * questions only once while still normalizing the API URL on each run, and StudentDao must store
 * and read back every StudentEntity column. All tests go through the process-wide instance from
 * getInstance, so the @After hook closes it and clears the cached field.
 */
package com.example.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDatabaseTest {
    /**
     * Used both to open AppDatabase and to find its file and the backups folder in the app's
     * storage.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() {
        // getInstance keeps one instance per process; each test starts from a new file.
        AppDatabase.getInstance(context).close()
        // Clears the private static INSTANCE field by reflection so the next getInstance builds a
        // new database; renaming that field in AppDatabase makes this hook throw
        // NoSuchFieldException.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun versionOneFileMigratesToTheCommittedSchema() = runBlocking {
        // Schema as the migrations find it at version 1: before every column and table they add.
        val file = context.getDatabasePath("chamar_icbm_offline.db").apply { parentFile?.mkdirs() }
        // Plain SQLite, not Room, writes the old layout, so nothing here depends on the current
        // entity classes; use closes the handle before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE usuarios (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, email TEXT NOT NULL, name TEXT NOT NULL, role TEXT NOT NULL, passwordHash TEXT NOT NULL, isBlocked INTEGER NOT NULL, mustChangePassword INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, syncStatus TEXT NOT NULL)",
                "CREATE UNIQUE INDEX index_usuarios_email ON usuarios (email)",
                "CREATE TABLE configuracoes_curso (id INTEGER NOT NULL, courseName TEXT NOT NULL, instituteName TEXT NOT NULL, passingScorePercent INTEGER NOT NULL, officialWorkloadHours INTEGER NOT NULL, validityDays INTEGER NOT NULL, authorizedSignerName TEXT NOT NULL, authorizedSignerRole TEXT NOT NULL, apiBaseUrl TEXT NOT NULL, lastSyncAt INTEGER, updatedAt INTEGER NOT NULL, syncStatus TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE modulos (id INTEGER NOT NULL, orderNumber INTEGER NOT NULL, title TEXT NOT NULL, subtitle TEXT NOT NULL, presentation TEXT NOT NULL, fullContent TEXT NOT NULL, didacticMaterial TEXT NOT NULL, estimatedMinutes INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE alunos (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, studentCode TEXT NOT NULL, photoPath TEXT, fullName TEXT NOT NULL, cpf TEXT NOT NULL, email TEXT NOT NULL, phone TEXT NOT NULL, birthDate TEXT NOT NULL, institutionName TEXT NOT NULL, ecclesiasticalRole TEXT NOT NULL, cep TEXT NOT NULL, street TEXT NOT NULL, number TEXT NOT NULL, complement TEXT NOT NULL, neighborhood TEXT NOT NULL, city TEXT NOT NULL, stateUf TEXT NOT NULL, lgpdAccepted INTEGER NOT NULL, lgpdAcceptedAt INTEGER NOT NULL, enrolledAt INTEGER NOT NULL, activatedAt INTEGER NOT NULL, expiresAt INTEGER NOT NULL, responsibleProfessor TEXT NOT NULL, module1Unlocked INTEGER NOT NULL, module1StartedAt INTEGER, module1CompletedAt INTEGER, module2Unlocked INTEGER NOT NULL, module2StartedAt INTEGER, module2CompletedAt INTEGER, module3Unlocked INTEGER NOT NULL, module3StartedAt INTEGER, module3CompletedAt INTEGER, examAuthorized INTEGER NOT NULL, examAuthorizedAt INTEGER, retakeAuthorized INTEGER NOT NULL, status TEXT NOT NULL, updatedAt INTEGER NOT NULL, syncStatus TEXT NOT NULL)",
                "CREATE UNIQUE INDEX index_alunos_studentCode ON alunos (studentCode)",
                "CREATE UNIQUE INDEX index_alunos_cpf ON alunos (cpf)",
                "CREATE TABLE questoes (id INTEGER NOT NULL, moduleTag TEXT NOT NULL, questionText TEXT NOT NULL, optionA TEXT NOT NULL, optionB TEXT NOT NULL, optionC TEXT NOT NULL, optionD TEXT NOT NULL, correctOption TEXT NOT NULL, explanation TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE tentativas_provas (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, studentId INTEGER NOT NULL, studentCode TEXT NOT NULL, studentNameSnapshot TEXT NOT NULL, attemptNumber INTEGER NOT NULL, startedAt INTEGER NOT NULL, finishedAt INTEGER NOT NULL, durationSeconds INTEGER NOT NULL, totalQuestions INTEGER NOT NULL, correctCount INTEGER NOT NULL, wrongCount INTEGER NOT NULL, scorePercent INTEGER NOT NULL, passingThresholdUsed INTEGER NOT NULL, approved INTEGER NOT NULL, answersSummaryJson TEXT NOT NULL, updatedAt INTEGER NOT NULL, syncStatus TEXT NOT NULL)",
                "CREATE INDEX index_tentativas_provas_studentId ON tentativas_provas (studentId)",
                "CREATE TABLE carteirinhas (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, studentId INTEGER NOT NULL, attemptId INTEGER NOT NULL, studentCode TEXT NOT NULL, studentName TEXT NOT NULL, cpf TEXT NOT NULL, institutionName TEXT NOT NULL, ecclesiasticalRole TEXT NOT NULL, photoPath TEXT, authCode TEXT NOT NULL, statusLabel TEXT NOT NULL, approved INTEGER NOT NULL, issuedAt INTEGER NOT NULL, validUntil INTEGER NOT NULL, verificationUrl TEXT NOT NULL, pdfPath TEXT, syncStatus TEXT NOT NULL)",
                "CREATE INDEX index_carteirinhas_studentId ON carteirinhas (studentId)",
                "CREATE UNIQUE INDEX index_carteirinhas_authCode ON carteirinhas (authCode)",
                "CREATE TABLE certificados (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, studentId INTEGER NOT NULL, attemptId INTEGER NOT NULL, studentCode TEXT NOT NULL, studentName TEXT NOT NULL, maskedCpf TEXT NOT NULL, courseName TEXT NOT NULL, workloadHours INTEGER NOT NULL, authCode TEXT NOT NULL, signerName TEXT NOT NULL, signerRole TEXT NOT NULL, completedAt INTEGER NOT NULL, issuedAt INTEGER NOT NULL, verificationUrl TEXT NOT NULL, pdfPath TEXT, syncStatus TEXT NOT NULL)",
                "CREATE INDEX index_certificados_studentId ON certificados (studentId)",
                "CREATE UNIQUE INDEX index_certificados_authCode ON certificados (authCode)",
                "CREATE TABLE sincronizacoes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp INTEGER NOT NULL, direction TEXT NOT NULL, sentCount INTEGER NOT NULL, receivedCount INTEGER NOT NULL, duplicatesDetected INTEGER NOT NULL, status TEXT NOT NULL, message TEXT NOT NULL)",
                "CREATE TABLE logs_atividades (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp INTEGER NOT NULL, actorEmail TEXT NOT NULL, actorRole TEXT NOT NULL, action TEXT NOT NULL, details TEXT NOT NULL, syncStatus TEXT NOT NULL)",
                "INSERT INTO usuarios VALUES (1, 'prof@escola.example', 'Prof', 'PROFESSOR', 'h', 0, 0, 1, 1, 'SYNCED')",
                "INSERT INTO configuracoes_curso VALUES (1, 'Curso', 'Escola', 70, 40, 365, 'S', 'R', 'https://hosting.example/portal.example/api/', NULL, 1, 'SYNCED')",
                "INSERT INTO alunos VALUES (1, 'ALU-1', NULL, 'Ana', '111', 'ana@x.example', '1', '2000-01-01', 'I', 'R', '0', 'S', '1', '', 'B', 'C', 'SP', 1, 1, 1, 1, 9, 'Prof', 1, NULL, NULL, 1, NULL, NULL, 1, NULL, NULL, 0, NULL, 0, 'EM_FORMACAO', 1, 'SYNCED')",
                "INSERT INTO certificados VALUES (1, 1, 1, 'ALU-1', 'Ana', '***', 'Curso', 40, 'CERT-1', 'S', 'R', 1, 1, 'https://v.example', NULL, 'SYNCED')"
            ).forEach(db::execSQL)
            // Sets SQLite's user_version, which Room reads as the stored schema version to pick
            // the migrations starting at version 1.
            db.version = 1
        }

        val db = AppDatabase.getInstance(context)
        // Room validates every table against the committed schema before the first query returns.
        val config = db.courseConfigDao().getConfig()!!
        // The row was inserted with 40 hours and the expected pair is 1 hour and 60 minutes, so
        // the migration rewrites the workload rather than carrying 40 over.
        assertEquals(1 to 60, config.officialWorkloadHours to config.officialWorkloadMinutes)
        assertEquals("https://portal.example/api/", config.apiBaseUrl)
        // The certificate row also held 40 hours and reads back 60 after migration.
        assertEquals(60, db.certificateDao().getByAuthCode("CERT-1")!!.workloadHours)
        // The row holds ALU-1, so the code lookup ignores case.
        val student = db.studentDao().getByCode("alu-1")!!
        // Columns added after version 1 come in with defaults, study cycle 1 and an empty unlock
        // hash, since the old row never had these values.
        assertEquals(1 to "", student.studyCycle to student.unlockPasswordHash)
        assertFalse(student.isBlocked)
        val user = db.userDao().getByEmail("prof@escola.example")!!
        // Also new columns: permissions default to an empty JSON object and login stays null for a
        // user migrated from version 1.
        assertEquals("{}", user.permissionsJson)
        assertNull(user.login)
        // The pending-deletion table exists after migration but starts empty.
        assertTrue(db.pendingDeletionDao().getAll().isEmpty())
        // The file was copied aside once before the migration ran.
        assertTrue(File(context.filesDir, "backups").list()!!.any { it.startsWith("backup_pre_v3_") })
    }

    @Test
    fun initializerSeedsConfigModulesAndQuestionsOnce() = runBlocking {
        val db = AppDatabase.getInstance(context)
        // One initializer runs three times below against the same database, so each call must
        // detect what is already there.
        val initializer = DatabaseInitializer(db)
        initializer.ensureInitialized()
        val seeded = db.courseConfigDao().getConfig()!!
        // With no config row yet, the seeded one carries CourseConfigEntity's default URL
        // unchanged.
        assertEquals(CourseConfigEntity().apiBaseUrl, seeded.apiBaseUrl)
        // The stored modules and questions equal CurriculumSeed entry for entry, so the seed is
        // written without changes.
        assertEquals(CurriculumSeed.modules, db.courseModuleDao().getAll())
        assertEquals(CurriculumSeed.questions, db.questionDao().getAll())
        assertEquals(20, db.questionDao().count())

        // A second run seeds nothing again: edits made in between survive, and an http URL on
        // this machine is left as it is.
        db.courseConfigDao().upsert(seeded.copy(courseName = "Outro", apiBaseUrl = "http://127.0.0.1:8080/api/"))
        db.courseModuleDao().update(CurriculumSeed.modules[0].copy(subtitle = "Editado"))
        initializer.ensureInitialized()
        assertEquals("Outro" to "http://127.0.0.1:8080/api/", db.courseConfigDao().getConfig()!!.let { it.courseName to it.apiBaseUrl })
        assertEquals("Editado", db.courseModuleDao().getById(1)!!.subtitle)
        // Equal counts show the skipped seed also added no duplicate rows, which the edit checks
        // above alone would miss.
        assertEquals(3 to 20, db.courseModuleDao().count() to db.questionDao().count())

        // A remote http URL is moved to https with a trailing slash.
        db.courseConfigDao().upsert(seeded.copy(apiBaseUrl = " http://escola.example/api"))
        initializer.ensureInitialized()
        assertEquals("https://escola.example/api/", db.courseConfigDao().getConfig()!!.apiBaseUrl)
    }

    @Test
    fun studentRowRoundTripsAllColumns() = runBlocking {
        val dao = AppDatabase.getInstance(context).studentDao()
        // Every nullable field is set and most numbers are distinct, so a column that the DAO
        // drops or swaps with another shows up as a mismatch below.
        val full = StudentEntity(
            studentCode = "ALU-7", photoPath = "/f/7.jpg", remotePhotoUrl = "https://f.example/7.jpg",
            fullName = "Ana Lima", cpf = "529.982.247-25", email = "Ana@Escola.example", phone = "(11) 98765-4321",
            birthDate = "01/02/1990", institutionName = "Igreja", ecclesiasticalRole = "Pastora", cep = "01310-100",
            street = "Rua A", number = "10", complement = "ap 2", neighborhood = "Centro", city = "São Paulo",
            stateUf = "SP", unlockPasswordHash = "hash", lgpdAccepted = false, lgpdAcceptedAt = 11, enrolledAt = 12,
            activatedAt = 13, expiresAt = 14, responsibleProfessor = "prof@escola.example",
            module1Unlocked = false, module1StartedAt = 21, module1StudentCompletedAt = 22, module1CompletedAt = 23,
            module2Unlocked = false, module2StartedAt = 31, module2StudentCompletedAt = 32, module2CompletedAt = 33,
            module3Unlocked = false, module3StartedAt = 41, module3StudentCompletedAt = 42, module3CompletedAt = 43,
            examAuthorized = true, examAuthorizedAt = 51, examWindowEndsAt = 52, retakeAuthorized = true,
            studyCycle = 2, failedAttemptsInCycle = 3, requiresCourseRedo = true, lastExamReleasedBy = "prof",
            lastExamReleasedAt = 61, releasedAttemptNumber = 4, status = "BLOQUEADO", isBlocked = true,
            previousStatusBeforeBlock = "EM_FORMACAO", blockedAt = 71, blockedBy = "admin", updatedAt = 81,
            syncStatus = "PENDING_UPDATE"
        )
        val id = dao.insert(full)
        // insert returns the generated row id; copying it into the expected value makes the whole
        // entity comparable with data-class equality.
        assertEquals(full.copy(id = id), dao.getById(id))
        // Lookups ignore code case, CPF punctuation and e-mail case and spaces.
        assertEquals(id, dao.getByCode("alu-7")?.id)
        // The row stores 529.982.247-25, so the digits-only query strips the punctuation on the
        // stored side.
        assertEquals(id, dao.getByCpfDigits("52998224725")?.id)
        assertEquals(id, dao.getByEmail(" ana@escola.EXAMPLE ")?.id)

        // Update writes every column back, including nulls.
        val cleared = StudentEntity(
            id = id, studentCode = "ALU-7", fullName = "Ana", cpf = "1", email = "a@x.example", phone = "1",
            birthDate = "1", institutionName = "I", ecclesiasticalRole = "R", cep = "1", street = "S", number = "1",
            neighborhood = "N", city = "C", stateUf = "RJ", expiresAt = 99, responsibleProfessor = "p",
            syncStatus = "SYNCED"
        )
        // cleared leaves every optional field at its default, so this update must overwrite the
        // photo, timestamps and flags set by the insert, not merge with them.
        dao.update(cleared)
        // getAll holds exactly this one row, so the update replaced the inserted row rather than
        // adding another.
        assertEquals(listOf(cleared), dao.getAll())
        // SYNCED rows are not returned as pending; the inserted PENDING_UPDATE status was
        // overwritten.
        assertTrue(dao.getPendingSync().isEmpty())
        dao.delete(cleared)
        // After delete, getById gives null for the removed id rather than throwing.
        assertNull(dao.getById(id))
    }
}
