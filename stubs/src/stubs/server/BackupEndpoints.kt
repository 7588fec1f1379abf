/*
 * Stand-in of the remote server: backup.php. create zips the whole store folder into
 * <dataDir>/backups (a folder only its owner may read) and records the zip's SHA-256; list shows
 * the snapshots and checks each against that hash; restore puts a checked snapshot back in place
 * of the store; update_baseline records the SHA-256 of every store file in <dataDir>/baseline.json
 * and verify_integrity compares the store with it (OK, MODIFICADO, AUSENTE, NOVO).
 */
package stubs.server

import com.example.data.local.AdminPermissions
import com.example.data.remote.RemoteGenericResponseDto
import com.example.data.remote.ServerBackupCreateResponseDto
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerBackupListResponseDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.remote.ServerIntegrityResponseDto
import com.example.data.remote.ServerRestoreRequestDto
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").withZone(ZoneId.of("America/Sao_Paulo"))

internal fun RemoteServer.backup(c: Call) {
    if (!backupDir.isDirectory) {
        backupDir.mkdirs()
        runCatching { Files.setPosixFilePermissions(backupDir.toPath(), PosixFilePermissions.fromString("rwx------")) }
    }
    val index = Store(backupDir).table("index")
    fun saveIndex() = Store(backupDir).save("index", index)
    val restore = if (c.action == "restore") c.body<ServerRestoreRequestDto>()
    else null.also { c.method(if (c.action in listOf("list", "verify_integrity")) "GET" else "POST") }
    val actor = actor(c)
    admin(actor, AdminPermissions.MANAGE_BACKUPS)
    when (c.action) {
        "create" -> {
            val now = store.now()
            val f = File(backupDir, "backup_${STAMP.format(Instant.ofEpochMilli(now))}.zip")
            store.zipTo(f)
            val item = ServerBackupItemDto(f.name, Store.sha256(f), f.length(), actor.email, "COMPLETO", now, true)
            index[f.name] = store.record(item)
            saveIndex()
            log(c, actor.email, actor.role, "BACKUP_CREATED", "Snapshot ${f.name} (${f.length()} bytes).")
            c.json(ServerBackupCreateResponseDto(true, "Backup ${f.name} criado e assinado (SHA-256).", item))
        }
        "list" -> {
            val items = index.values.map { store.read<ServerBackupItemDto>(it) }.filter { File(backupDir, it.fileName).isFile }
                .map { it.copy(verified = Store.sha256(File(backupDir, it.fileName)) == it.sha256) }.sortedByDescending { it.createdAt }
            val closed = runCatching {
                Files.getPosixFilePermissions(backupDir.toPath()).none { it.name.startsWith("GROUP") || it.name.startsWith("OTHERS") }
            }.getOrDefault(false)
            c.json(ServerBackupListResponseDto(true, closed, items))
        }
        "restore" -> {
            val r = restore!!
            if (!r.confirmRestore) throw Fail(400, "Confirme a restauração.")
            val item = index[r.fileName]?.let { store.read<ServerBackupItemDto>(it) } ?: throw Fail(404, "Backup não encontrado: ${r.fileName}.")
            val f = File(backupDir, item.fileName)
            if (!f.isFile || Store.sha256(f) != item.sha256) throw Fail(409, "Backup ${item.fileName} corrompido: o SHA-256 não confere.")
            store.restoreFrom(f)
            log(c, actor.email, actor.role, "BACKUP_RESTORED", "Store restaurado de ${item.fileName}.", "WARNING")
            c.json(RemoteGenericResponseDto(true, "Backup ${item.fileName} restaurado."))
        }
        "update_baseline" -> {
            log(c, actor.email, actor.role, "BASELINE_UPDATED", "Linha de base de integridade renovada.")
            val files = store.files()
            meta.save("baseline", files.associate { (path, f) -> path to mapOf("sha256" to Store.sha256(f), "sizeBytes" to f.length()) })
            c.json(RemoteGenericResponseDto(true, "Linha de base de integridade atualizada: ${files.size} arquivo(s)."))
        }
        "verify_integrity" -> {
            val base = meta.table("baseline")
            val current = store.files().toMap()
            val files = (base.keys + current.keys).sorted().map { path ->
                val f = current[path]
                val sha = f?.let { Store.sha256(it) }
                val status = when {
                    f == null -> "AUSENTE"
                    base[path] == null -> "NOVO"
                    base.getValue(path)["sha256"] != sha -> "MODIFICADO"
                    else -> "OK"
                }
                ServerIntegrityFileDto(path, status, sha ?: base.getValue(path)["sha256"].toString(),
                    f?.length() ?: (base.getValue(path)["sizeBytes"] as Number).toLong())
            }
            val issues = files.count { it.status != "OK" }
            c.json(ServerIntegrityResponseDto(true, issues == 0, issues, files))
        }
        else -> throw Fail(404, "Ação desconhecida: ${c.action}")
    }
}
