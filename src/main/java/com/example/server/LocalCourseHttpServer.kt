/*
 * The course web server on the professor's device. While a course session runs it serves the
 * student portal over the local network at http://<device ip>:<port>/?turma=<code>&token=<token>;
 * every request must carry the active session code and access token, neither revoked in
 * CourseSessionSecurityStore. Students enter with their code or CPF and unlock password and get a
 * portal login (sid) that the professor can revoke. Each route calls the repository or a helper,
 * and every write calls onDataChanged. The server also keeps the live exam map, the broadcast
 * audio state and the professor's location rule. Pages are plain HTML forms.
 */
package com.example.server

import android.content.Context
import android.location.Location
import android.text.TextUtils
import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity
import com.example.data.repository.ActionResult
import com.example.data.repository.ExamAnswerSubmission
import com.example.data.repository.IcbmRepository
import com.example.data.repository.StudentEditableProfileInput
import com.example.data.repository.StudentRegistrationInput
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps at most one NanoHTTPD instance at a time, along with state flows that the professor's
 * screens read. Each portal request runs on a NanoHTTPD thread and blocks there while the suspend
 * repository calls finish on Dispatchers.IO.
 */
class LocalCourseHttpServer(
    private val context: Context,
    private val database: AppDatabase,
    private val repository: IcbmRepository,
    private val onDataChanged: () -> Unit
) {
    /**
     * Public so the professor's side shares the same store. It issues session codes, activates
     * tokens and answers every revocation check made in start and serve.
     */
    val securityStore = CourseSessionSecurityStore(context)

    /**
     * Holds the port, session code, token, counts and geo settings. Every change goes through
     * update with copy, so a count refresh from a request thread cannot drop a field that the
     * professor's thread is writing at the same time.
     */
    private val _state = MutableStateFlow(CourseServerState())
    val state: StateFlow<CourseServerState> = _state.asStateFlow()

    /**
     * One entry per student code. A new exam start replaces the student's earlier entry. Entries
     * leave only through clearLiveExamProgress, which runs after a successful submission or when
     * the professor calls it.
     */
    private val _liveExams = MutableStateFlow<Map<String, LiveExamProgress>>(emptyMap())
    val liveExams: StateFlow<Map<String, LiveExamProgress>> = _liveExams.asStateFlow()

    /**
     * Private and read only by audioPage. The professor's side writes it through
     * updateBroadcastAudioState.
     */
    private val audioState = MutableStateFlow(CourseBroadcastAudioState())
    /**
     * Volatile because professor-side calls write it and request threads read it in
     * locationAllowed. While it is null and geo is required, only the alternative code can pass.
     */
    @Volatile private var locationConfig: ProfessorLocationConfig? = null
    @Volatile private var staffBearerTokenProvider: (suspend (String) -> String?)? = null
    /**
     * Null while stopped. start reuses a running instance, so a second start keeps the same port
     * and only refreshes the session fields.
     */
    private var httpd: NanoHTTPD? = null

    /** Portal logins of students: sid → student code. */
    private val unlockedSessions = ConcurrentHashMap<String, String>()
    /**
     * Distinct remote addresses that presented a valid link. Only closeCourseSession clears the
     * set, so it counts every address seen during the session, not only current ones.
     */
    private val clientIps = ConcurrentHashMap.newKeySet<String>()
    /**
     * Source for portal login ids and the random suffix of uploaded photo names.
     */
    private val random = SecureRandom()

    /**
     * Starts (or refreshes) the session and returns its code: the requested code unless blank or
     * revoked, the requested token unless blank or revoked, the given location or else the one
     * stored for the professor.
     */
    @Synchronized
    fun start(
        professorEmail: String,
        sessionCode: String?,
        accessToken: String?,
        professorLocation: ProfessorLocationConfig? = null
    ): String {
        // The requested code is trimmed first, so " ABC " becomes "ABC". A null, blank or revoked
        // request falls through to a freshly generated code.
        val code = sessionCode?.trim()?.takeIf { it.isNotBlank() && !securityStore.isSessionCodeRevoked(it) }
            ?: securityStore.generateFreshSessionCode()
        // The returned token, not the argument, goes into the state, and serve compares every
        // request against that stored value.
        val token = securityStore.activateSession(code, accessToken)
        // The usual port may be taken; then any free port, which the state (and the link) shows.
        val server = httpd ?: listOf(CourseServerState().port, 0).firstNotNullOf { port ->
            Portal(port).takeIf { runCatching { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }.isSuccess }
        }
        // Assigned only after a start succeeded. If neither the usual port nor port 0 can be
        // bound, firstNotNullOf throws, and httpd and the state stay as they were.
        httpd = server
        // The port comes from listeningPort, so with port 0 the state shows the port the system
        // actually chose. A missing alternative code is stored as blank, and locationAllowed then
        // ignores the alternative-code field.
        _state.update {
            it.copy(
                isRunning = true,
                port = server.listeningPort,
                sessionCode = code,
                accessToken = token,
                professorEmail = professorEmail.trim(),
                alternativeValidationCode = securityStore.getActiveAlternativeValidationCode().orEmpty()
            )
        }
        (professorLocation ?: ProfessorLocationStore(context).getForProfessor(professorEmail))?.let(::updateLocationConfig)
        // Runs after the state update so the geo fields it writes are not overwritten. If no
        // location is given or stored, the earlier config and geo fields remain.
        return code
    }

    /** Revokes the session code and token, stops the server and ends every portal login. */
    @Synchronized
    fun closeCourseSession() {
        // Read before the reset so the store revokes exactly the code and token that requests were
        // being checked against.
        val current = _state.value
        securityStore.closeCurrentSession(current.sessionCode, current.accessToken)
        // Stopping releases the port. Because httpd becomes null, the next start binds again and
        // may get a different port.
        httpd?.stop()
        httpd = null
        // Drops every portal login. Any sid issued earlier gets "Sessão do aluno encerrada" if it
        // ever reaches route again.
        unlockedSessions.clear()
        clientIps.clear()
        locationConfig = null
        // Replaces the whole state with a fresh CourseServerState, dropping the code, token,
        // counts and location fields together.
        _state.value = CourseServerState()
    }

    /**
     * Outside city/UF mode the exam gate requires coordinates within the radius or the alternative
     * code. In city/UF mode geoRequired is false and locationAllowed lets every start through.
     * City and UF are normalized only for display, so " sp " becomes "SP".
     */
    fun updateLocationConfig(config: ProfessorLocationConfig) {
        locationConfig = config
        _state.update {
            it.copy(
                geoRequired = !config.isCityUfMode(),
                geoRadiusMeters = config.radiusMeters,
                locationCity = config.city.trim(),
                locationStateUf = config.stateUf.trim().uppercase()
            )
        }
    }

    /**
     * Adding the pair replaces any entry with the same student code. The atomic update keeps
     * concurrent progress posts from different students from erasing each other.
     */
    fun updateLiveExamProgress(progress: LiveExamProgress) {
        _liveExams.update { it + (progress.studentCode to progress) }
    }

    /**
     * Removing a code that is not in the map leaves the map unchanged.
     */
    fun clearLiveExamProgress(studentCode: String) {
        _liveExams.update { it - studentCode }
    }

    /**
     * Removing through the values view deletes every sid mapped to that student, compared after
     * trimming and ignoring case, so "ab12 " matches "AB12". The counts are refreshed right after
     * so activeLearnersCount drops.
     */
    fun revokeUnlockedSessionsForStudent(studentCode: String) {
        unlockedSessions.values.removeAll { it.equals(studentCode.trim(), ignoreCase = true) }
        refreshCounts()
    }

    /**
     * Replaces every audio field at once. The trackId argument is stored as audioId and trackTitle
     * as title.
     */
    fun updateBroadcastAudioState(
        audioEnabled: Boolean,
        moduleId: Int,
        trackId: String,
        trackTitle: String,
        relativePath: String,
        command: String,
        playbackState: String,
        positionSeconds: Double,
        durationSeconds: Double,
        volume: Float
    ) {
        // commandSeq grows by one on every call, even when the values repeat, so a reader can tell
        // two identical commands apart. Volume is widened from Float to Double.
        audioState.update {
            it.copy(
                audioEnabled = audioEnabled,
                moduleId = moduleId,
                audioId = trackId,
                title = trackTitle,
                relativePath = relativePath,
                command = command,
                playbackState = playbackState,
                positionSeconds = positionSeconds,
                durationSeconds = durationSeconds,
                volume = volume.toDouble(),
                commandSeq = it.commandSeq + 1,
                updatedAtMs = System.currentTimeMillis()
            )
        }
    }

    /** Kept for remote calls made on the professor's behalf; no portal route needs one yet. */
    fun setStaffBearerTokenProvider(provider: suspend (String) -> String?) {
        staffBearerTokenProvider = provider
    }

    /**
     * connectedClientsCount is the number of distinct addresses. activeLearnersCount counts
     * distinct student codes, not sids, so logins {a→X, b→X, c→Y} give 2.
     */
    private fun refreshCounts() {
        _state.update {
            it.copy(connectedClientsCount = clientIps.size, activeLearnersCount = unlockedSessions.values.toSet().size)
        }
    }

    /**
     * Inner class so serve can read the enclosing server's state and session store. start creates
     * one instance per successful bind.
     */
    private inner class Portal(port: Int) : NanoHTTPD(port) {
        /**
         * Steps run in this order: fix the charset, parse the body, check the link, record the
         * client, then route.
         */
        override fun serve(session: IHTTPSession): Response {
            // Browsers send multipart text as UTF-8 without naming a charset; NanoHTTPD would read ASCII.
            val type = session.headers["content-type"]
            // Applies only to multipart bodies without a charset, so "multipart/form-data;
            // boundary=xyz" becomes "multipart/form-data; boundary=xyz; charset=UTF-8" before
            // parsing.
            if (type != null && type.startsWith("multipart/") && !type.contains("charset")) {
                session.headers["content-type"] = "$type; charset=UTF-8"
            }
            // parseBody fills this map with upload field names and the temporary file paths
            // NanoHTTPD wrote. For GET requests it stays empty.
            val files = HashMap<String, String>()
            // Must run before parms is read, because parsing the body is what merges the posted
            // form fields into parms.
            if (session.method == Method.POST) session.parseBody(files)
            // Keeps one value per name and mixes the query string (turma, token, sid) with the
            // posted fields, so a posted field can be looked up exactly like a query parameter.
            @Suppress("DEPRECATION") val p: Map<String, String> = session.parms
            val current = _state.value
            // Every route, the home page included, needs an exact match with the current code and
            // token. A link from a previous session fails the comparison, and the store check also
            // rejects a pair that was revoked while the state still held it.
            if (p["turma"] != current.sessionCode || p["token"] != current.accessToken ||
                securityStore.isTurmaOrTokenRevoked(p["turma"], p["token"])
            ) {
                return page("Acesso negado", "<p>Link da turma inválido ou encerrado. Peça ao professor o link atual.</p>", Response.Status.FORBIDDEN)
            }
            // Recorded only after the check, so only addresses with a valid link are counted.
            clientIps += session.remoteIpAddress
            refreshCounts()
            // Every link and form action carries this string, so the next request passes the check
            // again. link and form escape it when writing it into HTML.
            val base = "turma=${current.sessionCode}&token=${current.accessToken}"
            // route suspends, so the connection thread waits here for the repository work on
            // Dispatchers.IO. Any exception becomes a 500 page showing its escaped message.
            return runBlocking(Dispatchers.IO) {
                runCatching { route(session.uri, session.method == Method.POST, p, files, session.remoteIpAddress, base) }
                    .getOrElse { page("Erro", "<p>${esc(it.message.orEmpty())}</p>", Response.Status.INTERNAL_ERROR) }
            }
        }
    }

    /**
     * Works in two phases. The first when serves routes that need only the class link; every other
     * path needs a sid that maps to a stored student.
     */
    private suspend fun route(
        uri: String,
        post: Boolean,
        p: Map<String, String>,
        files: Map<String, String>,
        ip: String,
        base: String
    ): Response {
        // Shared by the public routes' messages.
        val home = link("/", base, "Voltar")
        when (uri) {
            "/" -> return page("Portal do Aluno — Curso de Capelania", homeBody(base))
            "/audio" -> return audioPage()
            "/cadastro" -> return if (post) register(p, files, base) else page("Cadastro do aluno", registrationForm(base, p))
            "/recuperar" -> {
                // Looks the student up by CPF or e-mail and shows the enrollment code when a match
                // is found.
                val found = repository.findStudentByRecoveryQuery(p["consulta"].orEmpty())
                return message(found?.let { "Seu código de inscrição é: ${it.studentCode}" } ?: "Nenhum cadastro encontrado.", home)
            }
            "/entrar" -> return login(p, base)
            "/senha" -> {
                // Accepts either the enrollment code or the CPF in the same field.
                val target = repository.findStudentByCodeOrCpf(p["codigo"].orEmpty())
                    ?: return message("Aluno não encontrado.", home)
                // Without a portal login only the first access may set the password.
                if (target.unlockPasswordHash.isNotBlank() && p["sid"]?.let { unlockedSessions[it] } != target.studentCode) {
                    // Reached when a password already exists and the request has no sid, or has a
                    // sid that belongs to a different student.
                    return message("Senha já cadastrada. Entre com ela ou peça ajuda ao professor.", home)
                }
                // The change-password form on the student page also posts here, with the student's
                // code hidden and the sid in the query. result notifies onDataChanged on success.
                return result(repository.setStudentUnlockPassword(target.studentCode, p["senha"].orEmpty()), home)
            }
        }
        // Arrives in the query string, because every student-area link and form carries q.
        val sid = p["sid"].orEmpty()
        // The student is reloaded from the repository on each request, so pages show current data.
        // An unknown sid, or a sid whose student no longer exists, gets a 403.
        val student = unlockedSessions[sid]?.let { repository.findStudentByCode(it) }
            ?: return page("Acesso negado", "<p>Sessão do aluno encerrada. Entre novamente.</p>$home", Response.Status.FORBIDDEN)
        // Everything under the student area builds its links and forms from q, which keeps the sid
        // moving from request to request.
        val q = "$base&sid=$sid"
        val back = link("/aluno", q, "Voltar")
        // Defaults to 0 when modulo is missing or not a number.
        val n = p["modulo"]?.toIntOrNull() ?: 0
        // A lesson the professor has not released neither opens nor completes.
        val module = if (uri.startsWith("/modulo")) database.courseModuleDao().getById(n) else null
        // The lookup happens only for paths starting with /modulo, including /modulo/concluir. An
        // unknown id gives a null module, which is not false, so it passes this check and goes on
        // to the repository.
        if (module?.isReleasedToStudents == false) return message("As aulas do ${module.title} ainda não foram liberadas pelo professor.", back)
        return when (uri) {
            "/aluno" -> studentPage(student, q, "")
            "/modulo" -> {
                // The Success data is the updated student, and its start time is compared below.
                val res = repository.startModuleForStudent(student.id, n)
                if (res !is ActionResult.Success) return result(res, back)
                // Notifies only when the start time changed, for example from null to a timestamp
                // on the first opening. Reopening a lesson that was already started does not
                // notify.
                if (res.data.startedAtFor(n) != student.startedAtFor(n)) onDataChanged()
                // The title falls back to "Módulo n" for an unknown module. The content is
                // escaped, and pre-wrap keeps its line breaks.
                page(
                    module?.title ?: "Módulo $n",
                    "<p>${esc(module?.presentation.orEmpty())}</p><div style=\"white-space:pre-wrap\">${esc(module?.fullContent.orEmpty())}</div>" +
                        form("/modulo/concluir", q, "Concluir aula", hidden("modulo", "$n")) + back
                )
            }
            "/modulo/concluir" -> result(repository.completeModuleByStudentFromPortal(student.id, n, System.currentTimeMillis(), null), back)
            "/perfil" -> if (post) {
                // Arguments are positional, so this order has to follow the parameter order
                // StudentEditableProfileInput declares.
                val input = StudentEditableProfileInput(
                    p["email"].orEmpty(), p["phone"].orEmpty(), p["institutionName"].orEmpty(),
                    p["ecclesiasticalRole"].orEmpty(), p["cep"].orEmpty(), p["street"].orEmpty(), p["number"].orEmpty(),
                    p["complement"].orEmpty(), p["neighborhood"].orEmpty(), p["city"].orEmpty(), p["stateUf"].orEmpty()
                )
                // The request's remote address goes to the repository together with the edited
                // fields.
                result(repository.updateStudentEditableProfile(student.studentCode, input, ip), back)
            } else {
                // Prefills each editable field from the stored student through studentValue.
                page("Meus dados", form("/perfil", q, "Salvar", profileFields.joinToString("") { (name, label) ->
                    field(name, label, studentValue(student, name))
                }) + back)
            }
            "/prova" -> page("Prova oficial", examGateForm(q) + back)
            "/prova/iniciar" -> startExam(student, p, files, q, back)
            "/prova/progresso" -> {
                // Updates only when a live entry exists, meaning the exam was started through
                // /prova/iniciar. Since the whole form is posted each time, the answer map is
                // rebuilt in full rather than merged.
                _liveExams.value[student.studentCode]?.let { live ->
                    val answers = answersOf(p)
                    updateLiveExamProgress(
                        live.copy(answeredCount = answers.size, answersMap = answers, lastActiveAt = System.currentTimeMillis())
                    )
                }
                // A plain body is enough, because the exam page's fetch ignores the response.
                NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", "ok")
            }
            "/prova/enviar" -> {
                // startedAt comes from the live entry, so a submission needs an exam start that
                // passed the face check in this server run.
                val live = _liveExams.value[student.studentCode]
                    ?: return message("Inicie a prova pela verificação facial.", back)
                // Each "q<id>=<letter>" field becomes one submission, for example q12=B gives
                // ExamAnswerSubmission(12, "B").
                val answers = answersOf(p).map { (id, option) -> ExamAnswerSubmission(id, option) }
                // On Error the live entry stays, so a retry reuses the same startedAt.
                when (val res = repository.submitExamAttempt(student.id, live.startedAt, System.currentTimeMillis(), answers, "PORTAL", "ALUNO")) {
                    is ActionResult.Success -> {
                        clearLiveExamProgress(student.studentCode)
                        onDataChanged()
                        // The attempt's counts and percentage build the result line, followed by
                        // the repository's message.
                        val a = res.data
                        message(
                            "Resultado: ${a.correctCount}/${a.totalQuestions} (${a.scorePercent}%) — " +
                                (if (a.approved) "APROVADO" else "REPROVADO") + ". " + res.message,
                            back
                        )
                    }
                    is ActionResult.Error -> message(res.message, back)
                }
            }
            "/documentos" -> documentsPage(student, q, back)
            "/carteirinha.pdf" -> {
                // Uses the latest card issued for the student.
                val card = database.digitalIdCardDao().getLatestForStudent(student.id)
                    ?: return message("Carteirinha ainda não emitida.", back)
                // Produces the PDF file for the card, and the response then streams it.
                val file = repository.ensureCardPdfFile(card)
                // Called on every download, after ensureCardPdfFile.
                onDataChanged()
                // The stream is sized with file.length, so the response has a fixed
                // Content-Length.
                NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/pdf", FileInputStream(file), file.length())
            }
            else -> page("Página não encontrada", back, Response.Status.NOT_FOUND)
        }
    }

    /**
     * Three public forms, and each carries base so its post passes the link check.
     */
    private fun homeBody(base: String): String =
        "<p>Turma: ${esc(_state.value.sessionCode)}</p><h2>Entrar</h2>" +
            form("/entrar", base, "Entrar", field("codigo", "Código de inscrição ou CPF") + field("senha", "Senha de desbloqueio", type = "password")) +
            "<h2>Primeiro acesso: cadastrar senha</h2>" +
            form("/senha", base, "Cadastrar senha", field("codigo", "Código de inscrição ou CPF") + field("senha", "Nova senha (mínimo 6 caracteres)", type = "password")) +
            "<h2>Esqueci meu código</h2>" +
            form("/recuperar", base, "Recuperar", field("consulta", "CPF ou e-mail cadastrado")) +
            "<p>" + link("/cadastro", base, "Fazer meu cadastro") + " • " + link("/audio", base, "Áudio da aula") + "</p>"

    /**
     * Each name is both the HTML input name and the key register reads from the parameters.
     */
    private val registrationFields = listOf(
        "fullName" to "Nome completo", "cpf" to "CPF", "email" to "E-mail", "phone" to "Celular/WhatsApp",
        "birthDate" to "Data de nascimento (dd/mm/aaaa)", "institutionName" to "Instituição religiosa",
        "ecclesiasticalRole" to "Cargo eclesiástico", "cep" to "CEP", "street" to "Logradouro", "number" to "Número",
        "complement" to "Complemento", "neighborhood" to "Bairro", "city" to "Cidade", "stateUf" to "UF"
    )

    /**
     * Excludes fullName, cpf and birthDate, so students cannot edit them here. Every remaining
     * name has to be handled by studentValue, whose else branch returns stateUf.
     */
    private val profileFields = registrationFields.filter { it.first !in setOf("fullName", "cpf", "birthDate") }

    /**
     * After a failed registration the posted values refill the text fields. The photo and password
     * inputs are not refilled.
     */
    private fun registrationForm(base: String, p: Map<String, String>): String =
        form(
            "/cadastro", base, "Salvar cadastro",
            "<p><label>Foto do rosto<br><input type=\"file\" name=\"foto\" accept=\"image/*\" capture=\"user\"></label></p>" +
                registrationFields.joinToString("") { (name, label) -> field(name, label, p[name]) } +
                field("unlockPassword", "Senha de desbloqueio (mínimo 6 caracteres)", type = "password") +
                "<p><label><input type=\"checkbox\" name=\"lgpdAccepted\" value=\"on\"> Aceito o termo LGPD de tratamento dos meus dados</label></p>",
            multipart = true
        ) + link("/", base, "Voltar")

    private suspend fun register(p: Map<String, String>, files: Map<String, String>, base: String): Response {
        // A zero-length upload is ignored and photoPath stays null. Otherwise the upload is copied
        // into filesDir/photos under a timestamp plus 8 hex characters (4 random bytes).
        val photo = files["foto"]?.let(::File)?.takeIf { it.length() > 0 }?.let { upload ->
            File(context.filesDir, "photos").apply { mkdirs() }
                .resolve("portal_${System.currentTimeMillis()}_${randomHex(4)}.jpg")
                .also { upload.copyTo(it, overwrite = true) }
        }
        // The LGPD checkbox posts "on" only when it is ticked, so any other value counts as not
        // accepted.
        val input = StudentRegistrationInput(
            photoPath = photo?.absolutePath,
            fullName = p["fullName"].orEmpty(), cpf = p["cpf"].orEmpty(), email = p["email"].orEmpty(),
            phone = p["phone"].orEmpty(), birthDate = p["birthDate"].orEmpty(),
            institutionName = p["institutionName"].orEmpty(), ecclesiasticalRole = p["ecclesiasticalRole"].orEmpty(),
            cep = p["cep"].orEmpty(), street = p["street"].orEmpty(), number = p["number"].orEmpty(),
            complement = p["complement"].orEmpty(), neighborhood = p["neighborhood"].orEmpty(), city = p["city"].orEmpty(),
            stateUf = p["stateUf"].orEmpty(), lgpdAccepted = p["lgpdAccepted"] == "on", unlockPassword = p["unlockPassword"].orEmpty()
        )
        // The registration is tied to the professor e-mail held in the current state.
        return when (val res = repository.registerStudent(_state.value.professorEmail, "PORTAL", input, fromWebPortal = true)) {
            is ActionResult.Success -> {
                onDataChanged()
                // Success links back to the home page, where the student logs in with the password
                // chosen during registration.
                message(res.message, link("/", base, "Entrar no portal"))
            }
            is ActionResult.Error -> {
                // Deletes the copied photo so a failed attempt leaves no file behind.
                photo?.delete()
                // Lists the messages from fieldErrors; the field names themselves are not shown.
                val errors = res.fieldErrors.values.joinToString("") { "<li>${esc(it)}</li>" }
                page("Cadastro do aluno", "<p>${esc(res.message)}</p><ul>$errors</ul>" + registrationForm(base, p))
            }
        }
    }

    /**
     * Checks run in order: the student exists, is not blocked, has a password, and the password
     * matches.
     */
    private suspend fun login(p: Map<String, String>, base: String): Response {
        val back = link("/", base, "Voltar")
        val student = repository.findStudentByCodeOrCpf(p["codigo"].orEmpty())
            ?: return message("Aluno não encontrado.", back)
        if (student.isStudentBlocked) return message("STATUS: ALUNO BLOQUEADO. Acesso suspenso pela administração do ICBM.", back)
        if (student.unlockPasswordHash.isBlank()) return message("Cadastre sua senha de desbloqueio no primeiro acesso.", back)
        // The typed password is trimmed before it is verified.
        if (!PasswordHasher.verifyPassword(p["senha"].orEmpty().trim(), student.unlockPasswordHash)) {
            return message("Senha de desbloqueio incorreta.", back)
        }
        // 16 random bytes give a 32-character sid.
        val sid = randomHex(16)
        // Each login adds a new sid. Earlier sids of the same student stay valid until revoked or
        // the session closes.
        unlockedSessions[sid] = student.studentCode
        refreshCounts()
        return studentPage(student, "$base&sid=$sid", "")
    }

    /**
     * Both callers pass an empty note, so the note paragraph is left out.
     */
    private suspend fun studentPage(student: StudentEntity, q: String, note: String): Response {
        val modules = database.courseModuleDao().getAll().sortedBy { it.orderNumber }.joinToString("") { m ->
            val status = when {
                // Either completion timestamp counts, and completion wins over a recorded start.
                student.studentCompletedAtFor(m.id) != null || student.completedAtFor(m.id) != null -> "concluído ✓✓"
                student.startedAtFor(m.id) != null -> "em andamento"
                else -> "não iniciado"
            }
            // Modules that are not released are listed without a link.
            val lesson = if (m.isReleasedToStudents) link("/modulo", "$q&modulo=${m.id}", "Abrir aula") else "aulas ainda não liberadas"
            "<li>${esc(m.title)}: $status • $lesson</li>"
        }
        return page(
            "Olá, ${student.fullName}",
            (if (note.isBlank()) "" else "<p>${esc(note)}</p>") +
                "<p>Código: ${esc(student.studentCode)} • Situação: ${esc(student.status)}</p><h2>Módulos</h2><ul>$modules</ul><p>" +
                listOf(
                    link("/prova", q, "Prova oficial"), link("/perfil", q, "Meus dados"),
                    link("/documentos", q, "Carteirinha e certificado"), link("/audio", q, "Áudio da aula")
                ).joinToString(" • ") + "</p><h2>Alterar senha de desbloqueio</h2>" +
                form("/senha", q, "Alterar senha", hidden("codigo", student.studentCode) + field("senha", "Nova senha", type = "password"))
        )
    }

    /**
     * The coordinate inputs, the script and the alternative-code field appear only when
     * geoRequired is set.
     */
    private fun examGateForm(q: String): String {
        val s = _state.value
        // If the browser refuses or lacks geolocation, lat and lng are posted blank, and
        // locationAllowed then fails unless the alternative code matches.
        val location = if (!s.geoRequired) "" else
            "<p>Presença exigida num raio de ${s.geoRadiusMeters} m do local da aula (${esc(s.locationCity)}/${esc(s.locationStateUf)}). " +
                "Permita a localização ou informe o código alternativo do professor.</p>" +
                "<input type=\"hidden\" name=\"lat\" id=\"lat\"><input type=\"hidden\" name=\"lng\" id=\"lng\">" +
                "<script>navigator.geolocation&&navigator.geolocation.getCurrentPosition(function(p){lat.value=p.coords.latitude;lng.value=p.coords.longitude})</script>" +
                field("codigoAlternativo", "Código alternativo")
        // Multipart is needed for the two photo uploads.
        return form(
            "/prova/iniciar", q, "Iniciar prova",
            "<p>Verificação facial: tire duas fotos seguidas do seu rosto.</p>" +
                "<p><label>Foto 1<br><input type=\"file\" name=\"foto1\" accept=\"image/*\" capture=\"user\"></label></p>" +
                "<p><label>Foto 2<br><input type=\"file\" name=\"foto2\" accept=\"image/*\" capture=\"user\"></label></p>" + location,
            multipart = true
        )
    }

    /**
     * Checks run in order: exam authorization, location, face comparison. Only then are questions
     * loaded and the live entry created.
     */
    private suspend fun startExam(student: StudentEntity, p: Map<String, String>, files: Map<String, String>, q: String, back: String): Response {
        if (!student.examAuthorized) return message("Prova ainda não liberada para esta matrícula.", back)
        if (!locationAllowed(p)) return message("Localização fora da área da aula. Aproxime-se do local ou peça o código alternativo ao professor.", back)
        // Gives an empty array when the student has no stored photo file.
        val reference = student.photoPath?.let(::File)?.takeIf { it.isFile }?.readBytes() ?: ByteArray(0)
        // NanoHTTPD numbers each upload after the first (foto2 arrives as foto21), so a photo is
        // found by its field name's prefix.
        fun upload(field: String) = files.entries.firstOrNull { it.key.startsWith(field) }?.let { File(it.value).readBytes() }
        // An absent first photo becomes an empty array, while a missing second photo is passed on
        // as null.
        val live1 = upload("foto1") ?: ByteArray(0)
        val live2 = upload("foto2")
        // Compares the stored photo with both captures.
        val facial = FacialVerificationHelper.compareFacialImages(reference, live1, live2)
        // Only isMatch decides; the helper's userMessage is shown as is.
        if (!facial.isMatch) return message(facial.userMessage, back)

        // The question order comes shuffled from the repository.
        val questions = repository.getExamQuestionsShuffled()
        val now = System.currentTimeMillis()
        // Starts at 0 answered out of questions.size, with startedAt now. Because it replaces any
        // earlier entry, a second start resets startedAt.
        updateLiveExamProgress(LiveExamProgress(student.studentCode, student.fullName, now, 0, questions.size, emptyMap(), now, "PORTAL"))
        // Radio inputs are named "q<id>", so answersOf can recover the question id; question 12
        // answered B posts q12=B.
        val body = questions.mapIndexed { i, question ->
            val options = listOf("A" to question.optionA, "B" to question.optionB, "C" to question.optionC, "D" to question.optionD)
                .joinToString("") { (letter, text) ->
                    "<p><label><input type=\"radio\" name=\"q${question.id}\" value=\"$letter\"> $letter) ${esc(text)}</label></p>"
                }
            "<fieldset><legend>${i + 1}. ${esc(question.questionText)}</legend>$options</fieldset>"
        }.joinToString("")
        // Each answer is reported at once, so the professor follows the exam live.
        return page(
            "Prova oficial — 20 minutos",
            "<form method=\"post\" action=\"/prova/enviar?${esc(q)}\" oninput=\"fetch('/prova/progresso?${esc(q)}',{method:'POST',body:new URLSearchParams(new FormData(this))})\">" +
                body + "<button>Enviar prova</button></form>"
        )
    }

    /**
     * With a 200 m radius, a distance of 150 m passes and 250 m fails.
     */
    private fun locationAllowed(p: Map<String, String>): Boolean {
        val s = _state.value
        if (!s.geoRequired) return true
        val altCode = p["codigoAlternativo"].orEmpty().trim()
        // The alternative code is matched ignoring case and only when the professor has one set.
        if (s.alternativeValidationCode.isNotBlank() && altCode.equals(s.alternativeValidationCode, ignoreCase = true)) return true
        val cfg = locationConfig ?: return false
        val lat = p["lat"]?.toDoubleOrNull() ?: return false
        val lng = p["lng"]?.toDoubleOrNull() ?: return false
        val distance = FloatArray(1)
        // distanceBetween writes the distance in meters into distance[0].
        Location.distanceBetween(lat, lng, cfg.latitude, cfg.longitude, distance)
        return distance[0] <= cfg.radiusMeters
    }

    /**
     * Each section falls back to its own notice when nothing has been issued.
     */
    private suspend fun documentsPage(student: StudentEntity, q: String, back: String): Response {
        val card = database.digitalIdCardDao().getLatestForStudent(student.id)
        val cert = database.certificateDao().getLatestForStudent(student.id)
        val cardHtml = card?.let {
            "<p>${esc(it.statusLabel)} • Código de autenticação: ${esc(it.authCode)} • Válida até ${BrazilianValidators.formatDateOnlyBr(it.validUntil)}</p>" +
                link("/carteirinha.pdf", q, "Baixar carteirinha (PDF)")
        } ?: "<p>Carteirinha ainda não emitida.</p>"
        val certHtml = cert?.let {
            "<p>${esc(it.courseName)} • ${it.workloadHours} h • concluído em ${BrazilianValidators.formatDateOnlyBr(it.completedAt)}</p>" +
                "<p>Código de autenticação: ${esc(it.authCode)} • Verificação: ${esc(it.verificationUrl)}</p>"
        } ?: "<p>Certificado emitido após a aprovação na prova oficial.</p>"
        return page("Carteirinha e certificado", "<h2>Carteirinha</h2>$cardHtml<h2>Certificado</h2>$certHtml$back")
    }

    /**
     * page adds a refresh every 5 seconds, so the status follows the professor's player.
     */
    private fun audioPage(): Response {
        val a = audioState.value
        val body = if (!a.audioEnabled) "<p>Áudio desativado pelo professor.</p>" else
            "<p>Faixa: ${esc(a.title.ifBlank { "nenhuma" })} (módulo ${a.moduleId})</p>" +
                "<p>Estado: ${esc(a.playbackState)} • ${a.positionSeconds.toInt()} de ${a.durationSeconds.toInt()} s</p>"
        return page("Áudio da aula", body, refresh = true)
    }

    /**
     * Any name not listed, including "stateUf", falls to the else branch.
     */
    private fun studentValue(student: StudentEntity, name: String): String = when (name) {
        "email" -> student.email
        "phone" -> student.phone
        "institutionName" -> student.institutionName
        "ecclesiasticalRole" -> student.ecclesiasticalRole
        "cep" -> student.cep
        "street" -> student.street
        "number" -> student.number
        "complement" -> student.complement
        "neighborhood" -> student.neighborhood
        "city" -> student.city
        else -> student.stateUf
    }

    /**
     * "q12" becomes 12. "turma" is dropped because removePrefix leaves it non-numeric, "12" is
     * dropped for lacking the prefix, and blank answers are dropped too.
     */
    private fun answersOf(p: Map<String, String>): Map<Int, String> =
        p.mapNotNull { (key, value) ->
            key.removePrefix("q").toIntOrNull()?.takeIf { key.startsWith("q") && value.isNotBlank() }?.let { it to value }
        }.toMap()

    /**
     * A blank success message is replaced by "Operação concluída.".
     */
    private suspend fun <T> result(res: ActionResult<T>, back: String): Response = when (res) {
        is ActionResult.Success -> {
            onDataChanged()
            message(res.message.ifBlank { "Operação concluída." }, back)
        }
        is ActionResult.Error -> message(res.message, back)
    }

    private fun message(text: String, back: String): Response = page("Portal do Aluno", "<p>${esc(text)}</p>$back")

    /**
     * Each byte becomes two hex characters, so the output length is 2 × bytes.
     */
    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Encodes the characters that are special in HTML text and attributes.
     */
    private fun esc(text: String): String = TextUtils.htmlEncode(text)

    /**
     * Escaping q turns & into &amp;, which browsers decode back when they follow the link.
     */
    private fun link(path: String, q: String, label: String) = "<a href=\"$path?${esc(q)}\">${esc(label)}</a>"

    /**
     * Only the value is escaped; callers pass fixed names.
     */
    private fun hidden(name: String, value: String) = "<input type=\"hidden\" name=\"$name\" value=\"${esc(value)}\">"

    /**
     * A null value is written as an empty value attribute.
     */
    private fun field(name: String, label: String, value: String? = "", type: String = "text") =
        "<p><label>${esc(label)}<br><input type=\"$type\" name=\"$name\" value=\"${esc(value.orEmpty())}\"></label></p>"

    /**
     * The action's query string carries q, so turma, token and sid reach parms alongside the
     * posted fields.
     */
    private fun form(action: String, q: String, submit: String, fields: String, multipart: Boolean = false) =
        "<form method=\"post\" action=\"$action?${esc(q)}\"" + (if (multipart) " enctype=\"multipart/form-data\">" else ">") +
            fields + "<button>${esc(submit)}</button></form>"

    /**
     * Only the title is escaped here. The body goes in as given, so callers escape any data they
     * put into it.
     */
    private fun page(title: String, body: String, status: Response.Status = Response.Status.OK, refresh: Boolean = false): Response =
        NanoHTTPD.newFixedLengthResponse(
            status, "text/html; charset=utf-8",
            "<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
                (if (refresh) "<meta http-equiv=\"refresh\" content=\"5\">" else "") +
                "<title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>"
        )
}
