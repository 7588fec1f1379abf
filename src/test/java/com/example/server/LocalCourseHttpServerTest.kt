/*
 * Drives the loopback course portal from start to finish. An in-memory Room database seeded with
 * the curriculum backs a LocalCourseHttpServer, and OkHttp requests then walk one student through
 * registration, login, lesson release and completion, a two-photo exam start, saved progress,
 * submission, revocation and a restart. Every URL carries the class code and access token as query
 * parameters. After login, the session id scraped from the panel HTML is appended as well. Each
 * stage relies on rows or state left by the one before, so the steps must run in this order.
 */
package com.example.server

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.CurriculumSeed
import com.example.data.repository.IcbmRepository
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalCourseHttpServerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One client for every request; OkHttp keeps no cookies by default, so the student session
     * travels only in the sid query parameter.
     */
    private val http = OkHttpClient()

    /**
     * Sends a GET, or a POST when a body is given, and returns the status code with the whole body
     * text; use closes the response even if reading fails.
     */
    private fun call(url: String, body: RequestBody? = null) =
        http.newCall(Request.Builder().url(url).apply { body?.let { post(it) } }.build()).execute().use { it.code to it.body!!.string() }

    private fun form(vararg fields: Pair<String, String>) =
        FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()

    private fun multipart(files: Map<String, ByteArray>, vararg fields: Pair<String, String>) =
        MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // Each file part is named after its field and sent as JPEG, so the key foto becomes
            // the file name foto.jpg.
            files.forEach { (name, bytes) -> addFormDataPart(name, "$name.jpg", bytes.toRequestBody("image/jpeg".toMediaType())) }
            fields.forEach { addFormDataPart(it.first, it.second) }
        }.build()

    /** A drawn face; [light] brightens the frame as a second live capture would differ. */
    private fun face(light: Int): ByteArray {
        val bmp = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.rgb(90, 100, 120))
            drawOval(50f, 40f, 190f, 270f, Paint().apply { color = Color.rgb(224, 172, 140) })
            val dark = Paint().apply { color = Color.rgb(40, 30, 30) }
            drawCircle(95f, 130f, 11f, dark); drawCircle(145f, 130f, 11f, dark)
            drawRect(115f, 150f, 125f, 195f, dark); drawRect(95f, 215f, 145f, 228f, dark)
            // A final white wash whose alpha is light: 0 leaves the drawing untouched and 12
            // lightens every pixel slightly, so face(0) and face(12) are different but similar
            // images.
            drawColor(Color.argb(light, 255, 255, 255))
        }
        // The bytes are JPEG at quality 95, the same content type the multipart helper declares.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    @Test
    fun studentRegistersStudiesAndTakesTheExamOverLoopback() = runBlocking {
        // A fresh database for each run, seeded with the modules and questions that the lesson and
        // exam steps read back.
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        db.courseModuleDao().insertAll(CurriculumSeed.modules)
        db.questionDao().insertAll(CurriculumSeed.questions)
        // Incremented by the server's change callback; the exam step later asserts it rose above
        // zero.
        var changes = 0
        // As ChamarIcbmApp builds and starts it (the database in memory).
        val server = LocalCourseHttpServer(app, db, IcbmRepository(app, db)) { changes++ }
        // start returns the class code used in every URL, and the token comes from the server's
        // own security store.
        val code = server.start(
            professorEmail = "prof@icbm.org",
            sessionCode = "ICBM-8161",
            accessToken = server.securityStore.getActiveAccessToken()
        )
        val state = server.state.value
        // The port is read from the server state after start rather than chosen by the test.
        val base = "http://127.0.0.1:${state.port}"
        val q = "turma=$code&token=${state.accessToken}"
        // A wrong token is refused with 403 before any page is served.
        assertEquals(403, call("$base/?turma=$code&token=errado").first)

        val photo = face(0)
        val registered = call(
            "$base/cadastro?$q",
            multipart(
                mapOf("foto" to photo), "fullName" to "João da Silva", "cpf" to "529.982.247-25",
                "email" to "joao@exemplo.com", "phone" to "(11) 98765-4321", "birthDate" to "10/05/1990",
                "institutionName" to "Igreja Central", "ecclesiasticalRole" to "Membro", "cep" to "01001-000",
                "street" to "Praça da Sé", "number" to "10", "neighborhood" to "Sé", "city" to "São Paulo",
                "stateUf" to "SP", "unlockPassword" to "segredo1", "lgpdAccepted" to "on"
            )
        ).second
        assertTrue(registered, registered.contains("CADASTRO REALIZADO"))
        // Looks the student up by bare CPF digits and falls back to the formatted CPF, covering
        // either stored form.
        val student = db.studentDao().getByCpfDigits("52998224725") ?: db.studentDao().getByCpf("529.982.247-25")!!
        assertEquals("João da Silva", student.fullName)

        val panel = call("$base/entrar?$q", form("codigo" to student.studentCode, "senha" to "segredo1")).second
        // The login panel embeds a hex session id in its links; it is captured once and appended
        // as sid to every later query.
        val qs = "$q&sid=" + Regex("sid=([0-9a-f]+)").find(panel)!!.groupValues[1]
        assertTrue(panel, panel.contains("Módulo 1 — Capelania Hospitalar: não iniciado • aulas ainda não liberadas"))
        for (n in 1..3) {
            // A lesson opens and completes only once the professor has released it.
            val closed = call("$base/modulo?$qs&modulo=$n").second + call("$base/modulo/concluir?$qs", form("modulo" to "$n")).second
            // The lesson page and the completion POST must both refuse, so the refusal phrase
            // appears exactly twice across the two joined bodies.
            assertEquals(closed, 2, Regex("ainda não foram liberadas").findAll(closed).count())
            // Releases the module directly in the database, the flag the server reads on the next
            // request.
            db.courseModuleDao().update(db.courseModuleDao().getById(n)!!.copy(isReleasedToStudents = true))
            val lesson = call("$base/modulo?$qs&modulo=$n").second
            // Modules are numbered from 1 and the seed list from 0, so module n is checked against
            // entry n - 1.
            assertTrue(lesson, lesson.contains("<title>${CurriculumSeed.modules[n - 1].title}</title>"))
            val done = call("$base/modulo/concluir?$qs", form("modulo" to "$n")).second
            assertTrue(done, done.contains("Módulo $n concluído"))
        }

        // The same picture twice is a static capture; two captures of the student pass.
        val replay = call("$base/prova/iniciar?$qs", multipart(mapOf("foto1" to photo, "foto2" to photo))).second
        assertTrue(replay, replay.contains("captura estática detectada"))
        val exam = call("$base/prova/iniciar?$qs", multipart(mapOf("foto1" to photo, "foto2" to face(12)))).second
        assertTrue(exam, exam.contains("Enviar prova"))
        // Builds pairs like q1 to its correct option, so a submission of every pair scores full
        // marks.
        val answers = db.questionDao().getAll().map { "q${it.id}" to it.correctOption }
        call("$base/prova/progresso?$qs", form(*answers.take(5).toTypedArray()))
        // The progress endpoint stores partial answers: the first five pairs show up under the
        // student code in liveExams.
        assertEquals(5, server.liveExams.value.getValue(student.studentCode).answeredCount)
        val submitted = call("$base/prova/enviar?$qs", form(*answers.toTypedArray())).second
        assertTrue(submitted, submitted.contains("APROVADO"))
        // Exactly one attempt is stored, and it scores 100.
        assertEquals(100, db.examAttemptDao().getByStudent(student.id).single().scorePercent)
        // Submitting removes the student's live exam entry.
        assertTrue(server.liveExams.value.isEmpty() && changes > 0)

        server.revokeUnlockedSessionsForStudent(student.studentCode)
        // Revoking the student's unlocked sessions makes the captured sid useless, so the student
        // area answers 403.
        assertEquals(403, call("$base/aluno?$qs").first)
        server.closeCourseSession()
        // Once the session is closed nothing listens on the port, so the connection itself fails.
        assertThrows(IOException::class.java) { call("$base/?$q") }
        // Started again, the revoked token no longer opens the portal.
        server.start(professorEmail = "prof@icbm.org", sessionCode = code, accessToken = state.accessToken)
        // The port is read again because a restart reports its own port in the state.
        assertEquals(403, call("http://127.0.0.1:${server.state.value.port}/?$q").first)
        server.closeCourseSession()
    }
}
