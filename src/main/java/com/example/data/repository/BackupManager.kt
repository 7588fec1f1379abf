/*
 * Writes a snapshot of all students and course settings to timestamped JSON files in the app's
 * private backups folder, wrapped in an envelope that carries a SHA-256 hash of the serialized
 * payload string. Listing and restore read those files back through verifyLocalBackupIntegrity,
 * which rehashes the stored payloadJson string and compares it with the stored hash. Each export
 * prunes the folder to the newest fifteen files. Sharing hands one file to other apps through a
 * FileProvider URI.
 */
package com.example.data.repository

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages database backups: export to a SHA-256 protected JSON file, listing, integrity
 * verification, restore from local .json backup files and sharing.
 */
class BackupManager(
    private val context: Context,
    private val db: AppDatabase,
    private val repository: IcbmRepository
) {

    /**
     * Every method that touches backups goes through here, so listing, pruning and export see the
     * same folder. The mkdirs result is ignored: if the folder cannot be made, export ends in an
     * Error from writeText and listing returns an empty list.
     */
    private fun backupDir(): File {
        val dir = File(context.filesDir, "backups")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Permission is checked before any database read, so a refused actor gets an Error without
     * touching storage. Any later exception, from the database, JSON or file I/O, becomes an Error
     * result instead of being thrown.
     */
    suspend fun exportLocalBackupJson(actor: UserEntity): ActionResult<File> {
        if (!AdminPermissions.hasPermission(actor, "MANAGE_BACKUPS")) {
            return ActionResult.Error("Permissão insuficiente: sua conta não pode gerar backups do banco de dados.")
        }

        return try {
            val students = db.studentDao().getAll()
            // Attempts are loaded per student, but only their total reaches the payload as
            // attemptsCount; the attempt rows themselves are not exported.
            val attempts = students.flatMap { db.examAttemptDao().getByStudent(it.id) }
            // config may be null; each setting below then falls back to a fixed default, for
            // example a passing score of 70 and a workload of 60 minutes.
            val config = db.courseConfigDao().getConfig()

            val payload = JSONObject().apply {
                put("schemaVersion", 2)
                put("institute", "Escola Exemplo (EEX)")
                put("exportedAt", System.currentTimeMillis())
                put("exportedBy", actor.email)
                put("passingScorePercent", config?.passingScorePercent ?: 70)
                put("officialWorkload", "1 hora")
                put("officialWorkloadMinutes", config?.officialWorkloadMinutes ?: 60)
                put("authorizedSignerName", config?.authorizedSignerName ?: "Diretoria Acadêmica – EEX")
                put("authorizedSignerRole", config?.authorizedSignerRole ?: "Coordenação Nacional de Capelania")
                put("apiBaseUrl", config?.apiBaseUrl ?: "https://backend.example/api/")

                // Students
                val studentsArr = JSONArray()
                students.forEach { s ->
                    studentsArr.put(JSONObject().apply {
                        put("studentCode", s.studentCode)
                        put("fullName", s.fullName)
                        put("cpf", s.cpf)
                        put("email", s.email)
                        put("phone", s.phone)
                        put("birthDate", s.birthDate)
                        put("institutionName", s.institutionName)
                        put("ecclesiasticalRole", s.ecclesiasticalRole)
                        put("cep", s.cep)
                        put("street", s.street)
                        put("number", s.number)
                        put("complement", s.complement)
                        put("neighborhood", s.neighborhood)
                        put("city", s.city)
                        put("stateUf", s.stateUf)
                        put("enrolledAt", s.enrolledAt)
                        put("activatedAt", s.activatedAt)
                        put("expiresAt", s.expiresAt)
                        put("responsibleProfessor", s.responsibleProfessor)
                        // Nullable completion times and the photo URL are written as JSON null so
                        // the keys are always present. Restore reads them back with as? Number and
                        // treats a literal "null" string as no URL.
                        put("module1CompletedAt", s.module1CompletedAt ?: JSONObject.NULL)
                        put("module2CompletedAt", s.module2CompletedAt ?: JSONObject.NULL)
                        put("module3CompletedAt", s.module3CompletedAt ?: JSONObject.NULL)
                        put("status", s.status)
                        put("remotePhotoUrl", s.remotePhotoUrl ?: JSONObject.NULL)
                        put("updatedAt", s.updatedAt)
                    })
                }
                put("students", studentsArr)

                put("attemptsCount", attempts.size)
            }

            // Hash SHA-256 do conteúdo para verificação de integridade na restauração.
            val payloadJson = payload.toString()
            // The hash covers exactly this string, and the same string is stored verbatim as
            // payloadJson. Verification can therefore hash identical text without re-serializing a
            // parsed object, whose output could differ.
            val sha256 = PasswordHasher.sha256Hex(payloadJson)
            val signedEnvelope = JSONObject().apply {
                put("format", "ICBM_SIGNED_BACKUP_V2")
                put("integritySha256", sha256)
                put("payloadJson", payloadJson)
                // The nested copy is only for readability. Verification and restore use
                // payloadJson alone, so edits to this object neither fail the check nor change
                // what is restored.
                put("payload", payload)
            }

            val dir = backupDir()
            // A fixed US locale keeps the name ASCII. The timestamp has second resolution, so two
            // exports in the same second share a name and the later write replaces the earlier
            // file.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "backup_icbm_$timestamp.json")
            // Indentation only affects the envelope text; payloadJson is a string value inside it,
            // so the stored hash still matches.
            file.writeText(signedEnvelope.toString(2))

            // Limpeza automática: retém apenas os 15 backups mais recentes.
            pruneOldLocalBackups(dir)

            // The log entry is written only after the file is written and pruned, so a failed
            // export leaves no BACKUP_DADOS record.
            repository.logActivity(actor.email, actor.role, "BACKUP_DADOS", "Backup JSON assinado com SHA-256 exportado (${students.size} alunos).")
            ActionResult.Success(file, "Backup protegido (SHA-256) gerado com ${students.size} alunos.")
        } catch (e: Throwable) {
            ActionResult.Error("Erro ao gerar arquivo de backup: ${e.localizedMessage}")
        }
    }

    /** Lista os backups locais existentes (mais recentes primeiro). */
    fun listLocalBackups(): List<LocalBackupSummary> {
        val dir = backupDir()
        // Only backup_icbm_*.json files are listed, newest first by modification time. listFiles
        // returns null when the folder cannot be read, which yields an empty list.
        return dir.listFiles { f -> f.isFile && f.name.startsWith("backup_icbm_") && f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                val integrityOk = verifyLocalBackupIntegrity(file)
                // This hash is over the whole file text, envelope included, so it differs from
                // integritySha256, which covers only the payload string. An unreadable file yields
                // an empty string here.
                val sha = runCatching { PasswordHasher.sha256Hex(file.readText()) }.getOrDefault("")
                LocalBackupSummary(
                    fileName = file.name,
                    filePath = file.absolutePath,
                    sizeBytes = file.length(),
                    sha256 = sha,
                    createdAt = file.lastModified(),
                    integrityValid = integrityOk
                )
            } ?: emptyList()
    }

    /** Valida a integridade SHA-256 do envelope de backup. */
    fun verifyLocalBackupIntegrity(file: File): Boolean {
        if (!file.exists() || !file.isFile) return false
        return try {
            val envelope = JSONObject(file.readText())
            val expected = envelope.optString("integritySha256", "")
            val payloadJson = envelope.optString("payloadJson", "")
            // Missing keys read as empty strings through optString, so a malformed envelope is
            // rejected here before hashing, as is a stored hash that is not 64 characters long.
            // The comparison ignores case, so uppercase hex also matches.
            if (expected.length != 64 || payloadJson.isBlank()) return false
            PasswordHasher.sha256Hex(payloadJson).equals(expected, ignoreCase = true)
        } catch (e: Throwable) {
            // Unparseable JSON and read errors count as a failed check instead of propagating.
            false
        }
    }

    /**
     * Restaura os alunos do backup local (Superadmin). Insere alunos ausentes (sem colidir por código/CPF)
     * e nunca sobrescreve registros existentes. Registra evento de auditoria.
     */
    suspend fun restoreLocalBackup(actor: UserEntity, file: File): ActionResult<Int> {
        // Restore is gated by a direct role string comparison, while export goes through
        // AdminPermissions.
        if (actor.role != "SUPERADMIN") {
            return ActionResult.Error("Apenas o Superadmin pode restaurar backups locais.")
        }
        if (!verifyLocalBackupIntegrity(file)) {
            // A rejected file is still recorded in the activity log before the error is returned.
            repository.logActivity(actor.email, actor.role, "BACKUP_INTEGRIDADE_FALHA", "Backup ${file.name} rejeitado por divergência SHA-256.")
            return ActionResult.Error("Integridade do arquivo de backup comprometida (SHA-256 inválido).")
        }
        return try {
            val envelope = JSONObject(file.readText())
            // Students are parsed from the verified payloadJson string, not from the nested
            // payload object, so only hashed content is restored.
            val payload = JSONObject(envelope.getString("payloadJson"))
            val studentsArr = payload.optJSONArray("students") ?: JSONArray()
            var restored = 0
            val now = System.currentTimeMillis()
            for (i in 0 until studentsArr.length()) {
                val o = studentsArr.getJSONObject(i)
                val code = o.optString("studentCode", "").trim()
                // The CPF is passed through formatCpf before the duplicate lookup. Entries whose
                // code or formatted CPF is blank are skipped.
                val cpf = BrazilianValidators.formatCpf(o.optString("cpf", ""))
                if (code.isBlank() || cpf.isBlank()) continue
                // A student counts as existing when either the code or the CPF matches, so an
                // entry that shares just one of them is skipped and never overwrites local data.
                val existing = db.studentDao().getByCode(code) ?: db.studentDao().getByCpf(cpf)
                // New rows are inserted with syncStatus PENDING_UPDATE. Absent fields
                // take defaults, such as now for the enrolment times and one year from now for the
                // expiry.
                if (existing == null) {
                    // Insere o aluno ausente local com os dados resgatados do backup (códigos preservados).
                    db.studentDao().insert(
                        StudentEntity(
                            studentCode = code,
                            fullName = o.optString("fullName", "Aluno Restaurado"),
                            cpf = cpf,
                            email = o.optString("email", ""),
                            phone = o.optString("phone", ""),
                            birthDate = o.optString("birthDate", "01/01/1990"),
                            institutionName = o.optString("institutionName", "EEX"),
                            ecclesiasticalRole = o.optString("ecclesiasticalRole", "Capelão"),
                            cep = o.optString("cep", ""),
                            street = o.optString("street", ""),
                            number = o.optString("number", ""),
                            complement = o.optString("complement", ""),
                            neighborhood = o.optString("neighborhood", ""),
                            city = o.optString("city", ""),
                            stateUf = o.optString("stateUf", "SP"),
                            enrolledAt = o.optLong("enrolledAt", now),
                            activatedAt = o.optLong("activatedAt", now),
                            expiresAt = o.optLong("expiresAt", BrazilianValidators.oneYearFrom(now)),
                            responsibleProfessor = o.optString("responsibleProfessor", actor.email),
                            module1CompletedAt = (o.opt("module1CompletedAt") as? Number)?.toLong(),
                            module2CompletedAt = (o.opt("module2CompletedAt") as? Number)?.toLong(),
                            module3CompletedAt = (o.opt("module3CompletedAt") as? Number)?.toLong(),
                            status = o.optString("status", "EM_FORMACAO"),
                            remotePhotoUrl = o.optString("remotePhotoUrl").let { if (it.isBlank() || it == "null") null else it },
                            updatedAt = o.optLong("updatedAt", now),
                            syncStatus = "PENDING_UPDATE"
                        )
                    )
                    // Only inserts are counted. For example, 10 entries with 3 already present
                    // locally give 7.
                    restored++
                }
            }
            // This entry is written only if the loop finishes. An exception partway leaves earlier
            // inserts in place and returns an Error without this log entry.
            repository.logActivity(actor.email, actor.role, "BACKUP_LOCAL_RESTAURADO", "Restaurado(s) $restored registro(s) de ${file.name}.")
            ActionResult.Success(restored, "Restauração concluída: $restored aluno(s) recuperado(s) com integridade validada.")
        } catch (e: Throwable) {
            ActionResult.Error("Falha ao restaurar backup local: ${e.localizedMessage}")
        }
    }

    /** Mantém no máximo [keep] backups locais (os mais recentes). */
    private fun pruneOldLocalBackups(dir: File, keep: Int = 15) {
        val files = dir.listFiles { f -> f.isFile && f.name.startsWith("backup_icbm_") && f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() } ?: return
        // The list is sorted newest first, so drop(keep) keeps the newest fifteen and deletes the
        // rest; for example, 18 backups lose the 3 oldest. An exception from one delete is caught,
        // so the remaining deletions still run.
        files.drop(keep).forEach { runCatching { it.delete() } }
    }

    fun shareBackupFile(file: File) {
        // The authority must match a FileProvider declared as packageName.fileprovider whose paths
        // cover the backups folder. Otherwise getUriForFile throws, and this method does not catch
        // it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Backup EEX — Escola Exemplo")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets a non-Activity context start the chooser. The read grant lets the
            // receiving app open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If the chooser cannot be started, the failure is dropped and the caller gets no signal.
        runCatching {
            context.startActivity(Intent.createChooser(intent, "Exportar Backup EEX").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
