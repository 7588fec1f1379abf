/*
 * Stand-in of the remote server: sync.php and session.php. POST sync.php stores what a device
 * pushes (students with their photo, attempts, cards, certificates, modules, deletions, closed and
 * active course sessions) and answers what changed on the server since the device's lastSyncAt,
 * as SyncResponseDto carries it; its actions toggle_module, complete_student_module,
 * set_student_blocked and authorize_exam_retake change one stored module or student.
 * session.php opens, re-registers and closes a course session (turma) and answers its portal URLs
 * and location policy.
 */
package stubs.server

import com.example.data.remote.ProfessorLocationDto
import com.example.data.remote.RemoteAuthorizeExamRetakeRequestDto
import com.example.data.remote.RemoteAuthorizeExamRetakeResponseDto
import com.example.data.remote.RemoteCompleteStudentModuleRequestDto
import com.example.data.remote.RemoteCompleteStudentModuleResponseDto
import com.example.data.remote.RemoteSessionRequestDto
import com.example.data.remote.RemoteSessionResponseDto
import com.example.data.remote.RemoteSetStudentBlockedRequestDto
import com.example.data.remote.RemoteSetStudentBlockedResponseDto
import com.example.data.remote.RemoteToggleModuleRequestDto
import com.example.data.remote.RemoteToggleModuleResponseDto
import com.example.data.remote.SyncAttemptDto
import com.example.data.remote.SyncCardDto
import com.example.data.remote.SyncCertificateDto
import com.example.data.remote.SyncModuleDto
import com.example.data.remote.SyncRequestDto
import com.example.data.remote.SyncResponseDto
import com.example.data.remote.SyncStudentDto
import stubs.server.RemoteServer.Companion.digits
import java.util.Base64

private fun Record.serverAt() = (this["serverAt"] as Number).toLong()

internal fun RemoteServer.sync(c: Call) = when (c.action) {
    "" -> synchronize(c)
    "toggle_module" -> toggleModule(c)
    "complete_student_module", "set_student_blocked", "authorize_exam_retake" -> changeStudent(c)
    else -> throw Fail(404, "Ação desconhecida: ${c.action}")
}

private fun RemoteServer.synchronize(c: Call) {
    val req = c.body<SyncRequestDto>()
    val actor = actor(c)
    val now = store.now()
    val since = req.lastSyncAt ?: Long.MIN_VALUE
    val t = listOf("students", "attempts", "cards", "certificates", "modules", "deletions").associateWith { store.table(it) }
    val students = t.getValue("students")
    val deletions = t.getValue("deletions")
    val synced = mutableListOf<String>()
    val serverNewer = mutableSetOf<String>()
    val refusedDeleted = mutableListOf<String>()
    var duplicates = 0
    for (s in req.students) {
        val cpf = digits(s.cpf)
        // Another student code with the same CPF: not stored, counted, sent again next time.
        if (cpf.isNotEmpty() && students.values.any { digits(it["cpf"]) == cpf && it["studentCode"] != s.studentCode }) {
            duplicates++
            continue
        }
        synced += s.studentCode
        val old = students[s.studentCode]
        when {
            (deletions[s.studentCode]?.get("deletedAt") as Number?)?.toLong()?.let { it >= s.updatedAt } == true -> refusedDeleted += s.studentCode
            old != null && (old["updatedAt"] as Number).toLong() > s.updatedAt -> serverNewer += s.studentCode
            else -> {
                deletions.remove(s.studentCode)
                val photo = s.photoBase64?.substringAfter("base64,")?.takeIf { it.isNotBlank() }?.let { b64 ->
                    runCatching { photoFile(s.studentCode).apply { parentFile.mkdirs() }.writeBytes(Base64.getMimeDecoder().decode(b64)) }
                        .map { "uploads/photos/${RemoteServer.safe(s.studentCode)}.jpg" }.getOrNull()
                }
                students[s.studentCode] = store.record(s.copy(photoBase64 = null, photoUrl = photo ?: old?.get("photoUrl") as String? ?: s.photoUrl), "serverAt" to now)
            }
        }
    }
    // Attempts, cards and certificates of students the server does not hold are left out.
    req.attempts.filter { it.studentCode in students }.forEach { t.getValue("attempts")["${it.studentCode}#${it.attemptNumber}"] = store.record(it, "serverAt" to now) }
    req.cards.filter { it.studentCode in students }.forEach { t.getValue("cards")[it.authCode] = store.record(it, "serverAt" to now) }
    req.certificates.filter { it.studentCode in students }.forEach { t.getValue("certificates")[it.authCode] = store.record(it, "serverAt" to now) }
    // A module is taken as sent when new; an existing one takes only the release state, and only
    // when the device changed it offline (releasedModuleChanges).
    for (m in req.modules) {
        val old = t.getValue("modules")[m.id.toString()]?.let { store.read<SyncModuleDto>(it) }
        if (old == null || m.id in req.releasedModuleChanges) {
            val merged = old?.copy(isReleasedToStudents = m.isReleasedToStudents, releasedAt = m.releasedAt) ?: m
            t.getValue("modules")[m.id.toString()] = store.record(merged, "serverAt" to now)
        }
    }
    for (d in req.deletedStudents) {
        students.remove(d.studentCode)
        t.getValue("attempts").values.removeIf { it["studentCode"] == d.studentCode }
        t.getValue("cards").values.removeIf { it["studentCode"] == d.studentCode }
        t.getValue("certificates").values.removeIf { it["studentCode"] == d.studentCode }
        photoFile(d.studentCode).delete()
        deletions[d.studentCode] = store.record(d.copy(deletedBy = d.deletedBy.ifBlank { actor.email },
            deletedAt = if (d.deletedAt > 0) d.deletedAt else now), "serverAt" to now)
    }
    t.forEach { (name, table) -> store.save(name, table) }
    val sessions = store.table("sessions")
    req.closedSessionCodes.forEach { code -> sessions[code]?.set("active", false) }
    store.save("sessions", sessions)
    req.activeSession?.let { a ->
        saveSession(RemoteSessionRequestDto(a.sessionCode, a.professorEmail, true, a.startedAt, a.accessToken, a.webPortalEnabled,
            a.modulesState, a.location, a.alternativeValidationCode), actor.email)
    }

    // Changed on the server since the device's last sync, by others (this request's rows carry now).
    fun Record.fresh() = serverAt() in (since + 1) until now
    val remoteStudents = students.values.filter { it.fresh() || it["studentCode"] in serverNewer }.map { store.read<SyncStudentDto>(it) }
    c.json(SyncResponseDto(
        ok = true,
        message = "Sincronização concluída: ${synced.size - serverNewer.size - refusedDeleted.size} aluno(s) gravado(s), " +
            "${remoteStudents.size} recebido(s) do servidor, $duplicates duplicado(s).",
        serverTimestamp = now,
        syncedStudentCodes = synced,
        syncedDeletedCodes = req.deletedStudents.map { it.studentCode },
        remoteDeletedStudentCodes = deletions.filter { it.value.fresh() }.keys.toList() + refusedDeleted,
        duplicatesDetected = duplicates,
        remoteStudents = remoteStudents,
        remoteModules = t.getValue("modules").values.map { store.read<SyncModuleDto>(it) }.sortedBy { it.orderNumber },
        remoteAttempts = t.getValue("attempts").values.filter { it.fresh() }.map { store.read<SyncAttemptDto>(it) },
        remoteCards = t.getValue("cards").values.filter { it.fresh() }.map { store.read<SyncCardDto>(it) },
        remoteCertificates = t.getValue("certificates").values.filter { it.fresh() }.map { store.read<SyncCertificateDto>(it) },
    ))
}

private fun RemoteServer.toggleModule(c: Call) {
    val r = c.body<RemoteToggleModuleRequestDto>()
    actor(c)
    val modules = store.table("modules")
    val m = modules[r.moduleId.toString()]?.let { store.read<SyncModuleDto>(it) }
        ?: throw Fail(404, "Módulo ${r.moduleId} não existe no servidor: sincronize os módulos primeiro.")
    val now = store.now()
    modules[r.moduleId.toString()] = store.record(m.copy(isReleasedToStudents = r.released,
        releasedAt = if (r.released) r.releasedAt ?: now else null), "serverAt" to now)
    store.save("modules", modules)
    c.json(RemoteToggleModuleResponseDto(true, r.moduleId, r.released,
        "Módulo ${r.moduleId} ${if (r.released) "liberado" else "bloqueado"} para os alunos."))
}

private fun RemoteServer.changeStudent(c: Call) {
    val body: Any = when (c.action) {
        "complete_student_module" -> c.body<RemoteCompleteStudentModuleRequestDto>()
        "set_student_blocked" -> c.body<RemoteSetStudentBlockedRequestDto>()
        else -> c.body<RemoteAuthorizeExamRetakeRequestDto>()
    }
    val actor = actor(c)
    val students = store.table("students")
    val fields = store.record(body)
    val code = fields["studentCode"].toString()
    val cpf = digits(fields["cpf"])
    val entry = students[code] ?: students.values.firstOrNull { cpf.isNotEmpty() && digits(it["cpf"]) == cpf }
        ?: throw Fail(404, "Aluno $code não encontrado no servidor: sincronize primeiro.")
    val s = store.read<SyncStudentDto>(entry)
    val now = store.now()
    val (updated, answer) = when (body) {
        is RemoteCompleteStudentModuleRequestDto -> completeModule(s, body, now)
        is RemoteSetStudentBlockedRequestDto -> setBlocked(c, actor.email, actor.role, s, body, now)
        else -> authorizeRetake(actor.email, s, body as RemoteAuthorizeExamRetakeRequestDto, now)
    }
    if (updated != null) {
        students[s.studentCode] = store.record(updated, "serverAt" to now)
        store.save("students", students)
    }
    c.json(answer)
}

private fun completeModule(s: SyncStudentDto, r: RemoteCompleteStudentModuleRequestDto, now: Long): Pair<SyncStudentDto, Any> {
    if (s.isBlocked) throw Fail(409, "Aluno bloqueado: conclusão de módulo recusada.")
    val started = r.startedAt
    val done = r.studentCompletedAt
    val u = when (r.moduleId) {
        1 -> s.copy(module1CompletedAt = r.completedAt, module1StartedAt = started ?: s.module1StartedAt, module1StudentCompletedAt = done ?: s.module1StudentCompletedAt)
        2 -> s.copy(module2CompletedAt = r.completedAt, module2StartedAt = started ?: s.module2StartedAt, module2StudentCompletedAt = done ?: s.module2StudentCompletedAt)
        3 -> s.copy(module3CompletedAt = r.completedAt, module3StartedAt = started ?: s.module3StartedAt, module3StudentCompletedAt = done ?: s.module3StudentCompletedAt)
        else -> throw Fail(400, "Módulo inválido: ${r.moduleId}.")
    }.copy(examAuthorized = r.examAuthorized, examWindowEndsAt = r.examWindowEndsAt ?: s.examWindowEndsAt, status = r.status, updatedAt = now)
    val (st, sc) = when (r.moduleId) {
        1 -> u.module1StartedAt to u.module1StudentCompletedAt
        2 -> u.module2StartedAt to u.module2StudentCompletedAt
        else -> u.module3StartedAt to u.module3StudentCompletedAt
    }
    return u to RemoteCompleteStudentModuleResponseDto(true, u.studentCode, r.moduleId, r.completedAt, u.examAuthorized, u.status,
        "Módulo ${r.moduleId} concluído para ${u.fullName}.", st, sc)
}

private fun RemoteServer.setBlocked(c: Call, by: String, role: String, s: SyncStudentDto, r: RemoteSetStudentBlockedRequestDto, now: Long): Pair<SyncStudentDto?, Any> {
    val u = when {
        r.blocked == s.isBlocked -> null
        r.blocked -> s.copy(isBlocked = true, previousStatusBeforeBlock = s.status, status = "BLOQUEADO", blockedAt = now, blockedBy = by, updatedAt = now)
        else -> s.copy(isBlocked = false, status = s.previousStatusBeforeBlock ?: "EM_FORMACAO", previousStatusBeforeBlock = null,
            blockedAt = null, blockedBy = null, updatedAt = now)
    }
    val v = u ?: s
    if (u != null) log(c, by, role, if (r.blocked) "STUDENT_BLOCKED" else "STUDENT_UNBLOCKED", "Aluno ${s.studentCode}.", "WARNING")
    return u to RemoteSetStudentBlockedResponseDto(true, v.studentCode, v.isBlocked, v.status, v.previousStatusBeforeBlock, v.blockedAt, v.blockedBy,
        if (u == null) "Nada a mudar: o aluno já estava ${if (r.blocked) "bloqueado" else "desbloqueado"}."
        else "Aluno ${if (r.blocked) "bloqueado" else "desbloqueado"}.")
}

private fun RemoteServer.authorizeRetake(by: String, s: SyncStudentDto, r: RemoteAuthorizeExamRetakeRequestDto, now: Long): Pair<SyncStudentDto?, Any> {
    if (s.isBlocked) throw Fail(409, "Aluno bloqueado: desbloqueie antes de liberar a prova.")
    if (s.status == "APROVADO") throw Fail(409, "Este aluno já foi aprovado na prova final.")
    val already = s.examAuthorized && s.lastExamReleasedAt == r.releasedAt
    val u = if (already) s else s.copy(examAuthorized = true, lastExamReleasedBy = by, lastExamReleasedAt = r.releasedAt, status = "APTO_PROVA",
        releasedAttemptNumber = (store.table("attempts").values.filter { it["studentCode"] == s.studentCode }
            .maxOfOrNull { (it["attemptNumber"] as Number).toInt() } ?: 0) + 1, updatedAt = now)
    return (if (already) null else u) to RemoteAuthorizeExamRetakeResponseDto(true, already, u.studentCode, u.examAuthorized, u.releasedAttemptNumber,
        u.lastExamReleasedBy.orEmpty(), u.lastExamReleasedAt, u.studyCycle, u.failedAttemptsInCycle, u.status,
        if (already) "Esta tentativa já estava liberada." else "Tentativa ${u.releasedAttemptNumber} da prova liberada.")
}

// ---- session.php ----

internal fun RemoteServer.session(c: Call) {
    val r = c.body<RemoteSessionRequestDto>()
    val actor = actor(c)
    if (r.sessionCode.isBlank()) throw Fail(400, "Informe o código da turma.")
    val sessions = store.table("sessions")
    val old = sessions[r.sessionCode]
    val wasActive = old?.get("active") == true
    if (!r.active) {
        old?.set("active", false)
        store.save("sessions", sessions)
        return c.json(RemoteSessionResponseDto(ok = true, sessionCode = r.sessionCode,
            message = if (wasActive || old == null) "Turma encerrada." else "A turma já estava encerrada."))
    }
    val s = saveSession(r, actor.email)
    val loc = s.location
    val portal = if (s.webPortalEnabled) "${origin}portal/?turma=${RemoteServer.enc(s.sessionCode)}" else ""
    c.json(RemoteSessionResponseDto(true, s.sessionCode, s.accessToken, portal,
        if (portal.isEmpty()) "" else "$portal&token=${RemoteServer.enc(s.accessToken)}", s.webPortalEnabled, true,
        if (wasActive) "Turma registrada novamente." else "Turma aberta no servidor.",
        loc != null, loc?.validationMode == "RAIO_GPS", loc?.radiusMeters ?: 0, loc?.city.orEmpty(), loc?.stateUf.orEmpty(),
        loc?.validationMode ?: "CIDADE_UF", s.alternativeValidationCode))
}

/** Stores an open session: a blank access token gets a new one, a missing location the professor's saved one. */
internal fun RemoteServer.saveSession(r: RemoteSessionRequestDto, actorEmail: String): RemoteSessionRequestDto {
    val sessions = store.table("sessions")
    val old = sessions[r.sessionCode]?.let { store.read<RemoteSessionRequestDto>(it) }
    val professor = r.professorEmail.ifBlank { actorEmail }
    val s = r.copy(professorEmail = professor, active = true,
        accessToken = r.accessToken.ifBlank { old?.accessToken ?: Store.hex(RemoteServer.random(12)) },
        location = r.location ?: store.table("locations")[RemoteServer.key(professor)]?.let { store.read<ProfessorLocationDto>(it) },
        alternativeValidationCode = r.alternativeValidationCode.ifBlank { old?.alternativeValidationCode.orEmpty() })
    sessions[s.sessionCode] = store.record(s)
    store.save("sessions", sessions)
    return s
}
