/*
 * Checks BackupManager's local backups against an in-memory Room database shared with
 * IcbmRepository. Only the superadmin created by the first-run setup may export or restore. The
 * exported file is a JSON envelope holding the payload text and its SHA-256, and listing the
 * backup reports that pair as valid. Restoring reinserts a student deleted after export, and a
 * second restore inserts nothing. Editing the payload without its hash makes both verification and
 * restore fail, and the failure is written to the activity log.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.PasswordHasher
import com.example.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance builds its own database; allowMainThreadQueries lets the DAO calls made
     * inside runBlocking run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The repository and the backup manager share this one database, so students registered or
     * deleted through the repository are exactly what the backup exports and restores.
     */
    private val repo = IcbmRepository(ctx, db)
    private val backups = BackupManager(ctx, db, repo)

    @After
    fun close() = db.close()

    @Test
    fun exportSignedBackupRestoreAndTamperedRefused() = runBlocking {
        // The setup result holds only the superadmin, so the professor is read back from the user
        // table by e-mail.
        val sup = (repo.completeInitialSetup("super@icbm.org", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1") as ActionResult.Success).data
        val prof = db.userDao().getByEmail("prof@icbm.org")!!
        val input = StudentRegistrationInput(
            null, "Ana Maria Souza", "529.982.247-25", "ana@exemplo.com.br", "11987654321", "10/05/1990", "Igreja Central",
            "Membro", "01310100", "Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", true, "senha123"
        )
        val student = (repo.registerStudent(prof.email, prof.role, input, false) as ActionResult.Success).data

        // The professor's export is refused, so the only file that exists afterwards is the
        // superadmin's, and single() on the listing below relies on that.
        assertTrue(backups.exportLocalBackupJson(prof) is ActionResult.Error)
        val file = (backups.exportLocalBackupJson(sup) as ActionResult.Success).data
        val envelope = JSONObject(file.readText())
        // The integrity field is the hex SHA-256 of the payloadJson string exactly as written, so
        // any change to that string breaks the match.
        assertEquals(PasswordHasher.sha256Hex(envelope.getString("payloadJson")), envelope.getString("integritySha256"))
        val listed = backups.listLocalBackups().single()
        assertTrue(listed.integrityValid)
        assertEquals(file.absolutePath, listed.filePath)

        // Restore brings back a deleted student once, and never duplicates an existing one.
        (repo.deleteStudentByAdmin(sup, student) as ActionResult.Success)
        // Restore follows the same role rule as export: the professor is refused and nothing is
        // inserted.
        assertTrue(backups.restoreLocalBackup(prof, file) is ActionResult.Error)
        // The count is the number of students inserted: 1 after the deletion, then 0 on the second
        // run because the CPF already exists again.
        assertEquals(1, (backups.restoreLocalBackup(sup, file) as ActionResult.Success).data)
        assertEquals(student.studentCode, db.studentDao().getByCpf(student.cpf)!!.studentCode)
        assertEquals(0, (backups.restoreLocalBackup(sup, file) as ActionResult.Success).data)

        // A payload edited after export no longer matches its SHA-256 and is refused.
        envelope.put("payloadJson", envelope.getString("payloadJson").replace("Ana Maria", "Outra Pessoa"))
        // Only payloadJson changes while integritySha256 keeps the old hash, so the two no longer
        // agree.
        file.writeText(envelope.toString())
        assertFalse(backups.verifyLocalBackupIntegrity(file))
        assertTrue((backups.restoreLocalBackup(sup, file) as ActionResult.Error).message.contains("SHA-256"))
        // The refused restore leaves a BACKUP_INTEGRIDADE_FALHA entry in the repository's activity
        // log.
        assertTrue(repo.activityLogsFlow.first().any { it.action == "BACKUP_INTEGRIDADE_FALHA" })
    }
}
