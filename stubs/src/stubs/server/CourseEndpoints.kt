/*
 * Stand-in of the remote server: the live-course scripts. location.php keeps each professor's
 * location config and answers CEP lookups from the CEP stand-in's data file; slide.php keeps the
 * one slide presentation state with its sequence numbers; audio.php records remote audio
 * commands per turma (commandSeq) and streams the course audio; /portal/audio_texto_do_curso_de_
 * capelania/... serves the same files directly. Audio comes from the audio folder (it stands for
 * the site's portal/ folder); a catalog track without a recording there gets a generated silent
 * MP3. oracao_testemunho.php lists the stored prayer requests / testimonies with the fixed message.
 */
package stubs.server

import com.example.audio.CourseAudioCatalog
import com.example.data.remote.CepLookupDto
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.LocationResponseDto
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.remote.PrayerOrTestimonyListResponseDto
import com.example.data.remote.ProfessorLocationDto
import com.example.data.remote.RemoteAudioCommandRequestDto
import com.example.data.remote.RemoteAudioCommandResponseDto
import com.example.data.remote.SlideControlRequestDto
import com.example.data.remote.SlideStateResponseDto
import com.example.data.remote.SlideToggleRequestDto
import stubs.server.RemoteServer.Companion.digits
import stubs.server.RemoteServer.Companion.key
import java.io.File
import kotlin.math.abs

// ---- location.php ----

internal fun RemoteServer.location(c: Call) {
    val locations = store.table("locations")
    when (c.action) {
        "get" -> {
            c.method("GET")
            val actor = actor(c)
            val email = c.query["professorEmail"].orEmpty().ifBlank { actor.email }
            val loc = locations[key(email)]?.let { store.read<ProfessorLocationDto>(it) }
            c.json(LocationResponseDto(true, loc != null, email,
                if (loc == null) "Nenhuma localização cadastrada para $email." else "Localização encontrada.", loc))
        }
        "save" -> {
            val r = c.body<ProfessorLocationDto>()
            val actor = actor(c)
            // updatedAt is set by the server: epoch milliseconds as text.
            val loc = r.copy(professorEmail = r.professorEmail.ifBlank { actor.email }.trim(), stateUf = r.stateUf.trim().uppercase(),
                validationMode = r.validationMode.trim().uppercase(), updatedAt = store.now().toString())
            if (loc.city.isBlank() || loc.stateUf.length != 2) throw Fail(400, "Informe a cidade e a UF.")
            if (loc.validationMode == "RAIO_GPS" && (abs(loc.latitude) < 1e-4 || abs(loc.longitude) < 1e-4 ||
                    abs(loc.latitude) > 90 || abs(loc.longitude) > 180 || loc.radiusMeters !in 1..50_000)
            ) throw Fail(400, "Coordenadas ou raio inválidos para a validação por GPS.")
            locations[key(loc.professorEmail)] = store.record(loc)
            store.save("locations", locations)
            // The open turma named in the request takes the new location too.
            val sessions = store.table("sessions")
            sessions[loc.sessionCode]?.takeIf { it["active"] == true }?.let {
                it["location"] = store.record(loc)
                store.save("sessions", sessions)
            }
            c.json(LocationResponseDto(true, true, loc.professorEmail, "Localização salva.", loc))
        }
        "cep" -> {
            c.method("GET")
            actor(c)
            val cep = digits(c.query["cep"])
            if (cep.length != 8) throw Fail(400, "CEP inválido: informe 8 dígitos.")
            val a = cepBook.find(cep)
            c.json(if (a == null) CepLookupDto(ok = true, found = false, cep = cep, message = "CEP $cep não encontrado.")
            else CepLookupDto(true, true, a.cep.orEmpty(), a.logradouro.orEmpty(), a.bairro.orEmpty(), a.localidade.orEmpty(), a.uf.orEmpty(), "CEP encontrado."))
        }
        else -> throw Fail(404, "Ação desconhecida: ${c.action}")
    }
}

// ---- slide.php ----

internal fun RemoteServer.slide(c: Call) {
    val table = store.table("slide")
    val st = table["estado"]?.let { store.read<SlideStateResponseDto>(it) } ?: SlideStateResponseDto(slideUrl = "${origin}slide/slide.php")
    val changed: SlideStateResponseDto? = when (c.action) {
        "public_state" -> null.also { c.method("GET") }
        "state_prof" -> null.also { c.method("GET"); actor(c) }
        "toggle_slide" -> {
            val r = c.body<SlideToggleRequestDto>()
            val actor = actor(c)
            val turma = r.sessionCode.ifBlank {
                store.table("sessions").values.lastOrNull { it["active"] == true && key(it["professorEmail"].toString()) == key(actor.email) }
                    ?.get("sessionCode")?.toString() ?: st.activeTurma
            }
            st.copy(slideActive = r.active, activeTurma = turma, fullscreenRequested = r.active && st.fullscreenRequested)
        }
        "control" -> {
            val r = c.body<SlideControlRequestDto>()
            actor(c)
            if (!st.slideActive) throw Fail(409, "O SLIDE não está ativo: ative-o antes de enviar comandos.")
            val total = CourseAudioCatalog.maxScreensForModule(st.activeModule)
            when (r.command) {
                "select_module" -> {
                    val max = CourseAudioCatalog.maxScreensForModule(r.moduleId ?: 0)
                    if (max == 0) throw Fail(400, "Módulo inválido: ${r.moduleId}.")
                    st.copy(activeModule = r.moduleId!!, currentScreen = (r.screen ?: 1).coerceIn(1, max))
                }
                "prev_screen", "next_screen" -> {
                    if (total == 0) throw Fail(409, "Selecione um módulo antes de navegar pelas telas.")
                    st.copy(currentScreen = (st.currentScreen + if (r.command == "next_screen") 1 else -1).coerceIn(1, total))
                }
                "toggle_play" -> st.copy(audioState = if (st.audioState == "playing") "paused" else "playing", audioCommandSeq = st.audioCommandSeq + 1)
                "fullscreen" -> st.copy(fullscreenRequested = r.fullscreen ?: !st.fullscreenRequested, fullscreenCommandSeq = st.fullscreenCommandSeq + 1)
                else -> throw Fail(400, "Comando desconhecido: ${r.command}.")
            }
        }
        else -> throw Fail(404, "Ação desconhecida: ${c.action}")
    }
    val now = changed?.copy(controlSeq = st.controlSeq + 1, updatedMs = store.now()) ?: st
    if (changed != null) {
        table["estado"] = store.record(now)
        store.save("slide", table)
    }
    val total = CourseAudioCatalog.maxScreensForModule(now.activeModule)
    c.json(now.copy(ok = true, totalScreens = total,
        courseActive = store.table("sessions")[now.activeTurma]?.get("active") == true,
        screenIndicator = if (total > 0) "Módulo ${now.activeModule}. ${now.currentScreen}/$total" else "",
        message = if (now.slideActive) "SLIDE ativo." else "O SLIDE não está ativo."))
}

// ---- audio.php and the direct audio files ----

internal fun RemoteServer.audio(c: Call) {
    when (c.action) {
        "command" -> {
            val r = c.body<RemoteAudioCommandRequestDto>()
            actor(c)
            if (store.table("sessions")[r.sessionCode]?.get("active") != true) throw Fail(409, "A turma ${r.sessionCode} não está aberta no servidor.")
            val table = store.table("audio")
            val old = table[r.sessionCode]
            val enabled = if (r.command == "SET_ENABLED") r.audioEnabled else old?.get("audioEnabled") as Boolean? ?: true
            val before = old?.get("playbackState") as String? ?: "STOPPED"
            if (!enabled && r.command in listOf("PLAY", "CONTINUAR")) throw Fail(409, "O áudio está desativado para esta turma.")
            val state = when (r.command) {
                "PLAY", "CONTINUAR" -> "PLAYING"
                "PAUSE" -> "PAUSED"
                "PARAR" -> "STOPPED"
                "SEEK", "VOLUME" -> before
                "SET_ENABLED" -> if (enabled) before else "STOPPED"
                else -> throw Fail(400, "Comando de áudio desconhecido: ${r.command}.")
            }
            val seq = ((old?.get("commandSeq") as Number?)?.toLong() ?: 0L) + 1
            table[r.sessionCode] = store.record(r.copy(audioEnabled = enabled, volume = r.volume.coerceIn(0.0, 1.0),
                positionSeconds = if (state == "STOPPED") 0.0 else r.positionSeconds),
                "playbackState" to state, "commandSeq" to seq, "updatedMs" to store.now())
            store.save("audio", table)
            c.json(RemoteAudioCommandResponseDto(true, "Comando ${r.command} enviado à turma.", r.sessionCode, enabled, r.moduleId, r.audioId, state, seq))
        }
        "stream" -> {
            c.method("GET")
            val turma = c.query["turma"].orEmpty()
            val session = store.table("sessions")[turma]
            // A student's player passes turma + the session's access token; staff send their bearer.
            if (session?.get("active") != true || session["accessToken"] != c.query["token"]) actor(c, true)
            val track = CourseAudioCatalog.findById(c.query["id"].orEmpty()) ?: throw Fail(404, "Áudio não encontrado: ${c.query["id"]}.")
            audioFile(c, track.relativePath.removePrefix("portal/"))
        }
        else -> throw Fail(404, "Ação desconhecida: ${c.action}")
    }
}

/** A file under the audio folder; a catalog track missing there is answered with silence. */
internal fun RemoteServer.audioFile(c: Call, relative: String) {
    c.method("GET")
    val f = File(audioDir, relative).canonicalFile
    if (!f.path.startsWith(audioDir.canonicalPath + File.separator)) throw Fail(404, "Arquivo não encontrado.")
    when {
        f.isFile -> c.send(200, f.readBytes(), if (f.name.endsWith(".mp3", true)) "audio/mpeg" else "text/plain; charset=utf-8")
        CourseAudioCatalog.tracks.any { it.relativePath == "portal/$relative" } -> c.send(200, SILENT_MP3, "audio/mpeg")
        else -> throw Fail(404, "Arquivo não encontrado: $relative")
    }
}

/** About one second of MPEG-1 Layer III silence: 38 frames, 128 kbit/s, 44.1 kHz, mono, all side info zero. */
private val SILENT_MP3: ByteArray = ByteArray(38 * 417).also { mp3 ->
    for (i in 0 until 38) {
        mp3[i * 417] = 0xFF.toByte()
        mp3[i * 417 + 1] = 0xFB.toByte()
        mp3[i * 417 + 2] = 0x90.toByte()
        mp3[i * 417 + 3] = 0xC4.toByte()
    }
}

// ---- oracao_testemunho.php ----

internal fun RemoteServer.prayers(c: Call) {
    c.method("GET")
    actor(c, true)
    val kind = when (c.action) {
        "list_oracoes" -> "oracoes"
        "list_testemunhos" -> "testemunhos"
        else -> throw Fail(404, "Ação desconhecida: ${c.action}")
    }
    val items = store.table(kind).values.map { store.read<PrayerOrTestimonyItemDto>(it) }.sortedByDescending { it.id }
    c.json(PrayerOrTestimonyListResponseDto(true, if (kind == "oracoes") "ORACAO" else "TESTEMUNHO", items.size, items,
        store.read<FixedMessageDto>(store.table("mensagens_fixas")[kind]), "${items.size} registro(s)."))
}
