/*
 * Stand-in of the remote course server that the app reaches through IcbmSyncApi (JVM only, for
 * tests and manual runs). It listens on 127.0.0.1, keeps its data as JSON files under
 * <dataDir>/store and does the work itself. This file: the HTTP dispatch (paths under /api/,
 * errors as {"ok":false,"message":...} with a 4xx/5xx status), bearer tokens that expire or are
 * refused, auth.php (initial setup, login with PBKDF2-hashed salted passwords, logout, me,
 * change_password, staff users, block, its own security log, the signed one-time links to
 * oracao.php / testemunho.php and those pages), status.php and the student photos
 * (foto.php?codigo=, /uploads/photos/). The other scripts are in the files beside it.
 */
package stubs.server

import com.example.data.local.AdminPermissions
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.IntercessorHandoffRequestDto
import com.example.data.remote.IntercessorHandoffResponseDto
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.remote.RemoteAuthLoginRequestDto
import com.example.data.remote.RemoteAuthResponseDto
import com.example.data.remote.RemoteChangePasswordRequestDto
import com.example.data.remote.RemoteGenericResponseDto
import com.example.data.remote.RemoteInitialSetupRequestDto
import com.example.data.remote.RemoteSaveUserRequestDto
import com.example.data.remote.RemoteSecurityLogDto
import com.example.data.remote.RemoteSecurityLogsResponseDto
import com.example.data.remote.RemoteToggleBlockRequestDto
import com.example.data.remote.RemoteUserDto
import com.example.data.remote.RemoteUsersListResponseDto
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.cep.CepBook
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class Fail(val status: Int, message: String) : Exception(message)

class Call(val ex: HttpExchange, val moshi: Moshi) {
    val query: Map<String, String> = form(ex.requestURI.rawQuery.orEmpty())
    val action: String get() = query["action"].orEmpty()
    val text: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }

    fun method(m: String) {
        if (ex.requestMethod != m) throw Fail(405, "Use $m neste endereço.")
    }

    inline fun <reified T : Any> body(): T {
        method("POST")
        return runCatching { moshi.adapter(T::class.java).fromJson(text) }.getOrNull()
            ?: throw Fail(400, "Corpo JSON inválido para ${T::class.java.simpleName}.")
    }

    fun send(status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    fun json(value: Any, status: Int = 200) =
        send(status, moshi.adapter(Any::class.java).toJson(value).toByteArray(), "application/json; charset=utf-8")

    companion object {
        fun form(raw: String): Map<String, String> = raw.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }
}

class RemoteServer(dataDir: File, val audioDir: File, val cepBook: CepBook, private val tokenTtlMillis: Long, port: Int) {
    val store = Store(File(dataDir, "store"))
    val meta = Store(dataDir)
    val backupDir = File(dataDir, "backups")
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val origin = "http://127.0.0.1:${http.address.port}/"
    val baseUrl = "${origin}api/"
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val secret = SecretKeySpec(random(32), "HmacSHA256")
    private val usedHandoffs = HashSet<String>()

    init {
        seedFixedMessages()
        http.createContext("/") { ex -> handle(ex) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** Every token given so far is refused from now on (as after a server-side revocation). */
    fun expireTokens() = tokens.clear()

    /** Runs with each request's path before it is handled, so a test can act while a request is out. */
    @Volatile var onRequest: ((String) -> Unit)? = null

    private fun handle(ex: HttpExchange) {
        val c = Call(ex, store.moshi)
        try {
            val path = ex.requestURI.path
            onRequest?.invoke(path)
            when {
                path.startsWith("/portal/") -> audioFile(c, path.removePrefix("/portal/"))
                path.startsWith("/uploads/photos/") -> photo(c, path.removePrefix("/uploads/photos/"))
                else -> when (path.removePrefix("/api/")) {
                    "status.php" -> {
                        c.method("GET")
                        c.json(mapOf("ok" to true, "service" to "stand-in", "serverTime" to System.currentTimeMillis(),
                            "requiresInitialSetup" to store.table("users").isEmpty()))
                    }
                    "auth.php" -> auth(c)
                    "sync.php" -> sync(c)
                    "session.php" -> session(c)
                    "location.php" -> location(c)
                    "slide.php" -> slide(c)
                    "audio.php" -> audio(c)
                    "backup.php" -> backup(c)
                    "oracao_testemunho.php" -> prayers(c)
                    "oracao.php", "testemunho.php" -> portalPage(c, path.substringAfterLast('/'))
                    "foto.php" -> photo(c, safe(c.query["codigo"].orEmpty()) + ".jpg")
                    else -> throw Fail(404, "Endereço não encontrado: $path")
                }
            }
        } catch (f: Fail) {
            runCatching { c.json(mapOf("ok" to false, "message" to f.message), f.status) }
        } catch (e: Exception) {
            runCatching { c.json(mapOf("ok" to false, "message" to "Erro interno do stand-in: $e"), 500) }
        } finally {
            ex.close()
        }
    }

    // ---- tokens, roles, security log ----

    private fun bearer(c: Call): String = c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        ?: c.ex.requestHeaders.getFirst("X-ICBM-Auth")?.trim().orEmpty()

    /** The user of the request's bearer token; intercessors only where [intercessorAllowed]. */
    fun actor(c: Call, intercessorAllowed: Boolean = false): RemoteUserDto {
        val token = bearer(c)
        val (email, expiresAt) = tokens[token] ?: throw Fail(401, "Token inválido ou recusado. Faça login novamente.")
        if (expiresAt < System.currentTimeMillis()) {
            tokens.remove(token)
            throw Fail(401, "Sessão expirada. Faça login novamente.")
        }
        val user = store.table("users")[email]?.let { store.read<RemoteUserDto>(it) }
            ?: throw Fail(401, "Usuário do token não existe mais.")
        if (user.blocked) throw Fail(403, "Usuário bloqueado.")
        if (!intercessorAllowed && user.role == "INTERCESSOR") throw Fail(403, "Acesso restrito à equipe do curso.")
        return user
    }

    fun admin(user: RemoteUserDto, permission: String) {
        if (user.role != "SUPERADMIN" && !(user.role == "ADMINISTRADOR" && user.permissions[permission] == true)) {
            throw Fail(403, "Permissão negada para ${user.email}.")
        }
    }

    fun log(c: Call, actorEmail: String, actorRole: String, action: String, details: String, severity: String = "INFO") {
        val logs = store.table("security_logs")
        val id = (logs.keys.maxOfOrNull { it.toLong() } ?: 0L) + 1
        logs[id.toString()] = store.record(RemoteSecurityLogDto(id, actorEmail, actorRole, action, details,
            c.ex.remoteAddress.address.hostAddress, severity, store.now()))
        store.save("security_logs", logs)
    }

    private fun issueToken(email: String): String =
        Store.hex(random(32)).also { tokens[it] = key(email) to System.currentTimeMillis() + tokenTtlMillis }

    // ---- auth.php ----

    private fun hash(password: String, salt: String): String = Store.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), java.util.HexFormat.of().parseHex(salt), 60_000, 256)).encoded)

    private fun setPassword(u: Record, password: String) {
        u["salt"] = Store.hex(random(16))
        u["hash"] = hash(password, u["salt"] as String)
    }

    private fun matches(u: Record, password: String) =
        MessageDigest.isEqual(hash(password, u["salt"] as String).toByteArray(), (u["hash"] as String).toByteArray())

    private fun putUser(users: MutableMap<String, Record>, dto: RemoteUserDto, password: String) {
        val id = (users.values.maxOfOrNull { (it["id"] as Number).toLong() } ?: 0L) + 1
        users[key(dto.email)] = store.record(dto.copy(id = id, email = dto.email.trim())).also { setPassword(it, password) }
    }

    private fun auth(c: Call) {
        val users = store.table("users")
        when (c.action) {
            "setup_status" -> c.json(RemoteAuthResponseDto(ok = true, requiresInitialSetup = users.isEmpty(),
                message = if (users.isEmpty()) "Nenhuma conta no servidor: faça a configuração inicial." else "Servidor já configurado."))
            "setup_initial" -> {
                val b = c.body<RemoteInitialSetupRequestDto>()
                if (users.isNotEmpty()) throw Fail(409, "A configuração inicial já foi feita.")
                if (listOf(b.superadminEmail, b.superadminPassword, b.professorEmail, b.professorPassword).any { it.isBlank() } ||
                    key(b.superadminEmail) == key(b.professorEmail)
                ) throw Fail(400, "Informe e-mails distintos e senhas para o superadmin e o professor.")
                putUser(users, RemoteUserDto(email = b.superadminEmail, fullName = b.superadminName, role = "SUPERADMIN",
                    permissions = AdminPermissions.ALL_KEYS.associateWith { true }), b.superadminPassword)
                putUser(users, RemoteUserDto(email = b.professorEmail, fullName = b.professorName, role = "PROFESSOR"), b.professorPassword)
                store.save("users", users)
                log(c, b.superadminEmail, "SUPERADMIN", "SETUP_INITIAL", "Contas iniciais criadas (dispositivo ${b.deviceId}).")
                c.json(RemoteAuthResponseDto(ok = true, message = "Configuração inicial concluída.", apiToken = issueToken(b.superadminEmail),
                    user = store.read(users[key(b.superadminEmail)])))
            }
            "login" -> {
                val b = c.body<RemoteAuthLoginRequestDto>()
                if (users.isEmpty()) {
                    return c.json(RemoteAuthResponseDto(message = "Configuração inicial pendente.", requiresInitialSetup = true), 409)
                }
                val id = b.email.trim()
                val u = users[key(id)] ?: users.values.firstOrNull { id.isNotEmpty() && (it["login"] as String?).equals(id, true) }
                if (u == null || !matches(u, b.password)) {
                    log(c, id, u?.get("role") as String? ?: "", "LOGIN_FAILED", "Login recusado: senha ou identificador inválido (dispositivo ${b.deviceId}).", "WARNING")
                    throw Fail(401, "E-mail/login ou senha inválidos.")
                }
                val user = store.read<RemoteUserDto>(u)
                if (user.blocked) {
                    log(c, user.email, user.role, "LOGIN_BLOCKED", "Login de usuário bloqueado recusado.", "WARNING")
                    throw Fail(403, "Usuário bloqueado. Procure o administrador.")
                }
                c.json(RemoteAuthResponseDto(ok = true, message = "Login realizado.", apiToken = issueToken(user.email), user = user))
            }
            "logout" -> {
                c.method("POST")
                actor(c, true)
                tokens.remove(bearer(c))
                c.json(RemoteGenericResponseDto(true, "Sessão encerrada no servidor."))
            }
            "me" -> {
                c.method("GET")
                c.json(RemoteAuthResponseDto(ok = true, message = "Sessão válida.", apiToken = bearer(c), user = actor(c, true)))
            }
            "change_password" -> {
                val b = c.body<RemoteChangePasswordRequestDto>()
                val a = actor(c, true)
                val target = users[key(b.targetEmail.ifBlank { a.email })] ?: throw Fail(404, "Usuário não encontrado.")
                if (key(target["email"] as String) == key(a.email)) {
                    if (!matches(target, b.currentPassword)) throw Fail(403, "Senha atual incorreta.")
                } else {
                    admin(a, AdminPermissions.MANAGE_PROFESSOR)
                }
                if (b.newPassword.isBlank()) throw Fail(400, "Informe a nova senha.")
                setPassword(target, b.newPassword)
                target["mustChangePassword"] = false
                store.save("users", users)
                log(c, a.email, a.role, "PASSWORD_CHANGED", "Senha alterada de ${target["email"]}.")
                c.json(RemoteGenericResponseDto(true, "Senha alterada."))
            }
            "list_users" -> {
                c.method("GET")
                admin(actor(c), AdminPermissions.MANAGE_PROFESSOR)
                val list = users.values.map { store.read<RemoteUserDto>(it) }.sortedBy { it.id }
                c.json(RemoteUsersListResponseDto(true, "${list.size} usuário(s).", list))
            }
            "security_logs" -> {
                c.method("GET")
                admin(actor(c), AdminPermissions.VIEW_LOGS)
                val logs = store.table("security_logs").values.map { store.read<RemoteSecurityLogDto>(it) }
                c.json(RemoteSecurityLogsResponseDto(true, logs.sortedByDescending { it.id }.take(200)))
            }
            "save_user" -> {
                val b = c.body<RemoteSaveUserRequestDto>()
                val a = actor(c)
                admin(a, AdminPermissions.MANAGE_PROFESSOR)
                if (b.email.isBlank() || b.role !in ROLES) throw Fail(400, "Informe o e-mail e um papel válido (${ROLES.joinToString()}).")
                val old = users[key(b.email)]
                if (a.role != "SUPERADMIN" && (b.role in listOf("SUPERADMIN", "ADMINISTRADOR") || old?.get("role") == "SUPERADMIN")) {
                    throw Fail(403, "Somente o superadmin gerencia contas administrativas.")
                }
                // A password another user sets (a new account or a reset) must be changed at the next login.
                if (old == null) {
                    if (b.password.isBlank()) throw Fail(400, "Informe a senha do novo usuário.")
                    putUser(users, RemoteUserDto(email = b.email, login = b.login, fullName = b.fullName, role = b.role, permissions = b.permissions,
                        mustChangePassword = true), b.password)
                } else {
                    old.putAll(mapOf("fullName" to b.fullName, "role" to b.role, "permissions" to b.permissions))
                    if (b.login.isNotBlank()) old["login"] = b.login
                    if (b.password.isNotBlank()) {
                        setPassword(old, b.password)
                        if (key(b.email) != key(a.email)) old["mustChangePassword"] = true
                    }
                }
                store.save("users", users)
                log(c, a.email, a.role, "USER_SAVED", "${if (old == null) "Criado" else "Atualizado"}: ${b.email} (${b.role}).")
                c.json(RemoteGenericResponseDto(true, if (old == null) "Usuário criado." else "Usuário atualizado."))
            }
            "toggle_block" -> {
                val b = c.body<RemoteToggleBlockRequestDto>()
                val a = actor(c)
                admin(a, AdminPermissions.MANAGE_PROFESSOR)
                val target = users[key(b.email)] ?: throw Fail(404, "Usuário não encontrado.")
                if (key(b.email) == key(a.email)) throw Fail(400, "Você não pode bloquear a própria conta.")
                target["blocked"] = b.blocked
                store.save("users", users)
                if (b.blocked) tokens.values.removeIf { it.first == key(b.email) }
                log(c, a.email, a.role, if (b.blocked) "USER_BLOCKED" else "USER_UNBLOCKED", "Conta ${b.email}.", "WARNING")
                c.json(RemoteGenericResponseDto(true, if (b.blocked) "Usuário bloqueado." else "Usuário desbloqueado."))
            }
            "intercessor_web_handoff" -> {
                val b = c.body<IntercessorHandoffRequestDto>()
                val a = actor(c, true)
                if (b.target !in PORTAL_PAGES) throw Fail(400, "Página inválida: ${b.target}.")
                val unsigned = "${Store.hex(random(16))}.${System.currentTimeMillis() + HANDOFF_TTL_MS}"
                val token = "$unsigned.${sign("${b.target}|${key(a.email)}|$unsigned")}"
                c.json(IntercessorHandoffResponseDto(true, b.target, token, "$baseUrl${b.target}?email=${enc(a.email)}&handoff=$token",
                    "Link de acesso único, válido por 5 minutos."))
            }
            else -> throw Fail(404, "Ação desconhecida: ${c.action}")
        }
    }

    // ---- oracao.php / testemunho.php: the pages the handoff link opens ----

    private fun portalPage(c: Call, page: String) {
        val kind = if (page == "oracao.php") "oracoes" else "testemunhos"
        if (c.ex.requestMethod == "POST") {
            // The page's public form: a visitor sends a prayer request or a testimony.
            val f = Call.form(c.text)
            val text = f["description"].orEmpty().trim()
            if (text.isEmpty()) throw Fail(400, "Escreva o texto do pedido ou testemunho.")
            val items = store.table(kind)
            val id = (items.keys.maxOfOrNull { it.toLong() } ?: 0L) + 1
            val now = Instant.ofEpochMilli(store.now())
            items[id.toString()] = store.record(PrayerOrTestimonyItemDto(id, f["fullName"].orEmpty().trim().ifEmpty { "Anônimo" }, text,
                DB_TIME.format(now), BR_TIME.format(now)))
            store.save(kind, items)
            return c.send(201, html("Recebido", "<p>Obrigado! Seu envio foi registrado.</p>"), "text/html; charset=utf-8")
        }
        c.method("GET")
        val email = key(c.query["email"].orEmpty())
        val parts = c.query["handoff"].orEmpty().split('.')
        val valid = parts.size == 3 &&
            MessageDigest.isEqual(sign("$page|$email|${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray()) &&
            (parts[1].toLongOrNull() ?: 0L) > System.currentTimeMillis() &&
            usedHandoffs.add(parts[0])
        if (!valid) {
            log(c, email, "", "HANDOFF_REJECTED", "Link de $page inválido, expirado ou já usado.", "WARNING")
            return c.send(403, html("Link inválido", "<p>Link inválido, expirado ou já usado.</p>"), "text/html; charset=utf-8")
        }
        val fixed = store.read<FixedMessageDto>(store.table("mensagens_fixas")[kind])
        val items = store.table(kind).values.map { store.read<PrayerOrTestimonyItemDto>(it) }.sortedByDescending { it.id }
        c.send(200, html(fixed.title, "<p>${esc(fixed.content)}</p><ul>" +
            items.joinToString("") { "<li><b>${esc(it.fullName)}</b> (${it.createdAtBr}): ${esc(it.description)}</li>" } + "</ul>"),
            "text/html; charset=utf-8")
    }

    private fun seedFixedMessages() {
        val t = store.table("mensagens_fixas")
        if (t.isNotEmpty()) return
        val at = BR_TIME.format(Instant.now())
        t["oracoes"] = store.record(FixedMessageDto(1, "MENSAGEM_FIXA_ORACAO", "ORACAO", "Pedidos de oração", "Equipe de intercessão",
            "Cada pedido recebido aqui é apresentado em oração pela equipe de intercessão.", true, at))
        t["testemunhos"] = store.record(FixedMessageDto(2, "MENSAGEM_FIXA_TESTEMUNHO", "TESTEMUNHO", "Testemunhos", "Equipe de intercessão",
            "Os testemunhos enviados são lidos pela equipe e compartilhados para edificação de todos.", true, at))
        store.save("mensagens_fixas", t)
    }

    // ---- photos ----

    fun photoFile(studentCode: String) = File(store.dir, "photos/${safe(studentCode)}.jpg")

    private fun photo(c: Call, fileName: String) {
        c.method("GET")
        val f = File(store.dir, "photos/${safe(fileName.substringBeforeLast('.'))}.jpg")
        if (!f.isFile) throw Fail(404, "Foto não encontrada.")
        val bytes = f.readBytes()
        c.send(200, bytes, if (bytes.size > 1 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()) "image/png" else "image/jpeg")
    }

    private fun sign(text: String): String = Mac.getInstance("HmacSHA256").run { init(secret); Store.hex(doFinal(text.toByteArray())) }

    private fun html(title: String, body: String) =
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>".toByteArray()

    companion object {
        val ROLES = listOf("SUPERADMIN", "ADMINISTRADOR", "PROFESSOR", "INTERCESSOR")
        val PORTAL_PAGES = listOf("oracao.php", "testemunho.php")
        const val HANDOFF_TTL_MS = 5 * 60_000L
        private val ZONE = ZoneId.of("America/Sao_Paulo")
        val BR_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZONE)
        val DB_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE)

        fun key(email: String) = email.trim().lowercase()
        fun safe(code: String) = code.replace(Regex("[^A-Za-z0-9_-]"), "_")
        fun digits(text: Any?) = text?.toString().orEmpty().filter(Char::isDigit)
        fun enc(text: String): String = URLEncoder.encode(text, "UTF-8")
        fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    }
}
