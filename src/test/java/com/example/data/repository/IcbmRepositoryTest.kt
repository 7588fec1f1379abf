/*
 * Drives IcbmRepository through its main flows on a fresh in-memory database per test, with no
 * network involved. Every test starts from completeInitialSetup, which creates the superadmin and
 * the professor. Most tests then register a student and take it through module progress, the final
 * exam, certificates and ID cards, or through admin actions such as blocking, renewal and
 * deletion. Results come back as ActionResult. The ok and err helpers unwrap them, so an
 * unexpected outcome fails at the call rather than at a later assertion. Many assertions match
 * only a fragment of the Portuguese error message, so rewording those messages breaks the tests.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.CourseModuleEntity
import com.example.data.local.ExamAttemptPolicy
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.core.security.PasswordHasher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IcbmRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    private lateinit var repo: IcbmRepository

    @Before
    fun open() {
        // A new database and repository are built before each test, so no users, students or
        // config carry over between tests.
        db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
        repo = IcbmRepository(ctx, db)
    }

    @After
    fun close() = db.close()

    /**
     * Unwraps a Success. On an Error it throws AssertionError carrying the repository's message,
     * and any other subtype fails the cast.
     */
    private fun <T> ok(r: ActionResult<T>): T =
        (r as? ActionResult.Success)?.data ?: throw AssertionError((r as ActionResult.Error).message)

    /**
     * A plain cast, so a Success fails the test with ClassCastException instead of a readable
     * message.
     */
    private fun err(r: ActionResult<*>): ActionResult.Error = r as ActionResult.Error

    /** First-run accounts: returns (superadmin, professor). */
    private suspend fun accounts(): Pair<UserEntity, UserEntity> {
        val sup = ok(repo.completeInitialSetup("super@icbm.org", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1"))
        return sup to db.userDao().getByEmail("prof@icbm.org")!!
    }

    /**
     * The defaults give a registration that passes validation. Callers change cpf and email to
     * create a second distinct student, or pass a photo path for portal registrations, which
     * require one.
     */
    private fun input(cpf: String = "529.982.247-25", email: String = "ana@exemplo.com.br", photo: String? = null) = StudentRegistrationInput(
        photo, "Ana Maria Souza", cpf, email, "11987654321", "10/05/1990", "Igreja Central", "Membro",
        "01310100", "Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", true, "senha123"
    )

    /**
     * Registers as the professor, with the last flag false, which is the path that needs no photo.
     */
    private suspend fun student(prof: UserEntity, cpf: String = "529.982.247-25", email: String = "ana@exemplo.com.br"): StudentEntity =
        ok(repo.registerStudent(prof.email, prof.role, input(cpf, email), false))

    private suspend fun modulesAndQuestions() {
        // Modules 1 to 3 and twenty questions, each keyed "A", so an all-"A" answer sheet scores
        // 100% and any other letter scores 0%.
        db.courseModuleDao().insertAll((1..3).map { CourseModuleEntity(it, it, "Módulo $it", "", "", "", "") })
        db.questionDao().insertAll((1..20).map { QuestionEntity(it, "M$it", "Q$it", "a", "b", "c", "d", "A", "") })
    }

    /**
     * Completes modules in order 1, 2, 3, because completion is refused while the previous module
     * is unfinished.
     */
    private suspend fun finishModules(id: Long) = (1..3).forEach { ok(repo.completeModuleForStudent(id, it)) }

    private fun answers(option: String) = (1..20).map { ExamAnswerSubmission(it, option) }

    private suspend fun submit(s: StudentEntity, option: String): ActionResult<com.example.data.local.ExamAttemptEntity> {
        val now = System.currentTimeMillis()
        // The attempt is dated as started five minutes (300_000 ms) before now. The student's code
        // and the role "ALUNO" act as the actor, which is what appears in the activity log.
        return repo.submitExamAttempt(s.id, now - 300_000, now, answers(option), s.studentCode, "ALUNO")
    }

    @Test
    fun initialSetupOnlyWhileNoUsers() = runBlocking<Unit> {
        assertTrue(repo.requiresInitialSetup())
        // Setup validation, one rule per call: an invalid e-mail, e-mails equal after trimming and
        // ignoring case, a name too short after trimming, and a 7-character password against the
        // 8-character minimum.
        assertTrue(err(repo.completeInitialSetup("x", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1")).message.contains("e-mails"))
        assertTrue(err(repo.completeInitialSetup("a@icbm.org", "Super Admin", "supersenha1", " A@icbm.org", "Professor Um", "profsenha1")).message.contains("distintos"))
        assertTrue(err(repo.completeInitialSetup("a@icbm.org", " Al ", "supersenha1", "b@icbm.org", "Professor Um", "profsenha1")).message.contains("nome"))
        assertTrue(err(repo.completeInitialSetup("a@icbm.org", "Super Admin", "1234567", "b@icbm.org", "Professor Um", "profsenha1")).message.contains("8 caracteres"))
        val (sup, prof) = accounts()
        assertEquals("SUPERADMIN", sup.role)
        assertEquals("PROFESSOR", repo.professorFlow.first()!!.role)
        assertFalse(repo.requiresInitialSetupFlow.first())
        // Once users exist, a second setup is refused and the user count stays at 2.
        assertTrue(err(repo.completeInitialSetup("c@icbm.org", "Super Dois", "supersenha1", "d@icbm.org", "Professor Dois", "profsenha1")).message.contains("concluída"))
        assertEquals(2, repo.usersFlow.first().size)
        assertTrue(PasswordHasher.verifyPassword("profsenha1", prof.passwordHash))
        // A successful setup writes exactly one activity log entry.
        assertEquals("CONFIGURACAO_INICIAL", repo.activityLogsFlow.first().single().action)
    }

    @Test
    fun authenticateWrongPasswordBlockedLockAndPasswordChange() = runBlocking<Unit> {
        val (sup, prof) = accounts()
        // Surrounding spaces in the e-mail are ignored at login.
        assertEquals(prof.id, ok(repo.authenticate(" prof@icbm.org ", "profsenha1")).id)
        assertTrue(err(repo.authenticate("prof@icbm.org", "errada123")).message.contains("Credenciais inválidas"))

        ok(repo.toggleUserBlocked(sup, prof.email, true))
        assertTrue(err(repo.authenticate("prof@icbm.org", "profsenha1")).message.contains("bloqueado"))
        ok(repo.toggleUserBlocked(sup, prof.email, false))

        // Five wrong passwords in a row trigger the rate limit. The fifth answer already says to
        // wait, and even the correct password is refused until clearLoginRateLimit resets the
        // counter.
        val last = (1..5).map { repo.authenticate("prof@icbm.org", "errada123") }.last()
        assertTrue(err(last).message.contains("Aguarde"))
        assertTrue(err(repo.authenticate("prof@icbm.org", "profsenha1")).message.contains("Aguarde"))
        repo.clearLoginRateLimit("prof@icbm.org")

        // A forced change: the flag comes with the user, and changing the password clears it.
        db.userDao().update(prof.copy(mustChangePassword = true))
        assertTrue(ok(repo.authenticate("prof@icbm.org", "profsenha1")).mustChangePassword)
        assertTrue(err(repo.changeOwnPassword(prof.id, prof.email, "errada123", "novasenha1")).message.contains("Senha atual incorreta"))
        // The optional fifth argument is the confirmation; when it differs from the new password
        // the change is refused before anything is saved.
        assertTrue(err(repo.changeOwnPassword(prof.id, prof.email, "profsenha1", "novasenha1", "outra")).message.contains("confirmação"))
        assertFalse(ok(repo.changeOwnPassword(prof.id, prof.email, "profsenha1", "novasenha1")).mustChangePassword)
        // After the change the old password no longer authenticates.
        assertTrue(repo.authenticate("prof@icbm.org", "profsenha1") is ActionResult.Error)
        ok(repo.authenticate("prof@icbm.org", "novasenha1"))
    }

    @Test
    fun staffUsersSaveBlockAndReset() = runBlocking<Unit> {
        val (sup, prof) = accounts()
        // The e-mail is stored in lower case and the role in its upper-case form. Permissions are
        // saved as a JSON object of flag to boolean.
        val admin = ok(repo.saveStaffUser(sup, "Admin@icbm.org", "Admin Um", "administrador", "adminsenha1", mapOf("MANAGE_PROFESSOR" to true)))
        assertEquals("admin@icbm.org", admin.email)
        assertTrue(admin.permissionsJson.contains("\"MANAGE_PROFESSOR\":true"))
        assertTrue(err(repo.saveStaffUser(admin, "s2@icbm.org", "Super Dois", "SUPERADMIN", "senha12345")).message.contains("Apenas o Superadmin"))
        // An administrator may create an intercessor, but the permission map is dropped for that
        // role and stored as an empty object.
        val inter = ok(repo.saveStaffUser(admin, "inter@icbm.org", "Intercessor Um", "INTERCESSOR", "senha12345", mapOf("MANAGE_PROFESSOR" to true)))
        assertEquals("{}", inter.permissionsJson)
        assertTrue(err(repo.saveStaffUser(prof, "x@icbm.org", "Xis Xis", "PROFESSOR", "senha12345")).message.contains("Permissão negada"))

        // Administrators can neither block the superadmin nor their own account.
        assertTrue(err(repo.toggleUserBlocked(admin, sup.email, true)).message.contains("Superadmin"))
        assertTrue(err(repo.toggleUserBlocked(admin, admin.email, true)).message.contains("própria"))
        ok(repo.toggleProfessorBlocked(admin, true))
        assertTrue(db.userDao().getById(prof.id)!!.isBlocked)

        assertTrue(err(repo.resetUserPassword(admin, sup.email, "novasenha1")).message.contains("Superadmin"))
        // resetProfessorPassword and toggleProfessorBlocked act on the single professor account
        // without an e-mail. The final login shows that the reset password works once the
        // superadmin unblocks the account.
        ok(repo.resetProfessorPassword(admin, "novasenha1"))
        ok(repo.toggleProfessorBlocked(sup, false))
        ok(repo.authenticate("prof@icbm.org", "novasenha1"))
    }

    @Test
    fun courseConfigHttpsRuleAndSessionState() = runBlocking<Unit> {
        val (sup, prof) = accounts()
        // Config changes are for the superadmin only. Below 50% passing score, or a non-HTTPS API
        // URL, the change is refused.
        assertTrue(err(repo.updateCourseConfig(prof, 70, 1, "A", "B", "https://api.example/")).message.contains("Superadmin"))
        assertTrue(err(repo.updateCourseConfig(sup, 49, 1, "A", "B", "https://api.example/")).message.contains("50%"))
        assertTrue(err(repo.updateCourseConfig(sup, 80, 1, "A", "B", "http://api.example/")).message.contains("HTTPS"))
        // Asks for 40 workload hours and a blank signer name; the saved config below still reports
        // 1 hour, and the signer role is stored as given.
        ok(repo.updateCourseConfig(sup, 80, 40, " ", "Diretor", "https://api.example/"))
        val cfg = repo.getCourseConfig()
        assertEquals(80, cfg.passingScorePercent)
        assertEquals(1, cfg.officialWorkloadHours)
        assertEquals("Diretor", cfg.authorizedSignerRole)
        assertTrue(cfg.apiBaseUrl.startsWith("https://api.example"))

        // Session state is saved without the superadmin checks and accepts a plain-HTTP local URL.
        // Starting stamps activeCourseStartedAt, and stopping clears the session code.
        repo.saveCourseSessionState(true, "S1", prof.email, "http://127.0.0.1:8080/")
        val started = repo.configFlow.first()!!
        assertTrue(started.courseActive)
        assertEquals("S1", started.activeCourseSessionCode)
        assertNotNull(started.activeCourseStartedAt)
        repo.saveCourseSessionState(false, "S1", prof.email, "http://127.0.0.1:8080/")
        assertNull(repo.getCourseConfig().activeCourseSessionCode)
    }

    @Test
    fun registerStudentValidationDuplicateCpfAndCode() = runBlocking<Unit> {
        val (sup, prof) = accounts()
        assertTrue(err(repo.registerStudent(sup.email, sup.role, input(), false)).message.contains("Permissão negada"))
        // A changed last CPF digit, a 4-digit CEP and LGPD not accepted are reported together as
        // three field errors rather than failing on the first.
        val bad = err(repo.registerStudent(prof.email, prof.role, input(cpf = "529.982.247-24").copy(cep = "0000", lgpdAccepted = false), false))
        assertEquals(setOf("cpf", "cep", "lgpdAccepted"), bad.fieldErrors.keys)

        val s = student(prof)
        // Student codes are the prefix followed by exactly six digits. New students start as
        // EM_FORMACAO, with a hashed unlock password and an expiry in the future.
        assertTrue(Regex("ICBM-\\d{6}").matches(s.studentCode))
        assertEquals("529.982.247-25", s.cpf)
        assertEquals("EM_FORMACAO", s.status)
        assertTrue(PasswordHasher.verifyPassword("senha123", s.unlockPasswordHash))
        assertTrue(s.expiresAt > System.currentTimeMillis())

        // A different e-mail with the same CPF is flagged as a duplicate, and only the cpf field
        // carries the error.
        val dup = err(repo.registerStudent(prof.email, prof.role, input(email = "outra@exemplo.com.br"), false))
        assertTrue(dup.isDuplicate)
        assertEquals(setOf("cpf"), dup.fieldErrors.keys)
        // The portal needs a photo; the same data sent again shortly after is the same registration.
        assertTrue(err(repo.registerStudent("portal", "PORTAL", input(), true)).fieldErrors.containsKey("photo"))
        val photo = java.io.File(ctx.filesDir, "foto.jpg").apply { writeBytes(ByteArray(200)) }.path
        assertEquals(s.id, ok(repo.registerStudent("portal", "PORTAL", input(photo = photo), true)).id)
        val web = ok(repo.registerStudent("portal", "PORTAL", input("111.444.777-35", "beto@exemplo.com.br", photo), true))
        assertEquals(2, repo.studentsFlow.first().size)
        // Lookup by code or CPF accepts the CPF as bare digits. Recovery lookup by e-mail ignores
        // case.
        assertEquals(web.id, repo.findStudentByCodeOrCpf("11144477735")!!.id)
        assertEquals(s.id, repo.findStudentByRecoveryQuery("ANA@exemplo.com.br")!!.id)
    }

    @Test
    fun blockUnblockRenewAndDelete() = runBlocking<Unit> {
        val (sup, prof) = accounts()
        modulesAndQuestions()
        val s = student(prof)
        // Only the superadmin can block. A blocked student can neither start a module nor set an
        // unlock password, and unblocking returns the status to EM_FORMACAO.
        assertTrue(err(repo.setStudentBlocked(prof, s.id, true)).message.contains("Superadmin"))
        assertEquals("BLOQUEADO", ok(repo.setStudentBlocked(sup, s.id, true)).status)
        assertTrue(err(repo.startModuleForStudent(s.id, 1)).message.contains("BLOQUEADO"))
        assertTrue(err(repo.setStudentUnlockPassword(s.studentCode, "novasenha")).message.contains("BLOQUEADO"))
        assertEquals("EM_FORMACAO", ok(repo.setStudentBlocked(sup, s.id, false)).status)

        // Forces expiry by setting expiresAt to 1 ms after the epoch, so starting a module is
        // refused as expired until the professor renews validity.
        db.studentDao().update(db.studentDao().getById(s.id)!!.copy(expiresAt = 1L, status = "EXPIRADO"))
        assertTrue(err(repo.startModuleForStudent(s.id, 1)).message.contains("expirada"))
        ok(repo.renewStudentValidity(prof, s.id))
        val renewed = db.studentDao().getById(s.id)!!
        assertFalse(renewed.isExpired())
        assertEquals("EM_FORMACAO", renewed.status)

        assertTrue(err(repo.deleteStudentByAdmin(prof, renewed)).message.contains("Permissão negada"))
        // Deletion removes the student and their ID cards, and keeps the CPF in a pending-deletion
        // record looked up by student code.
        ok(repo.deleteStudentByAdmin(sup, renewed))
        assertNull(db.studentDao().getById(s.id))
        assertTrue(db.digitalIdCardDao().getByStudent(s.id).isEmpty())
        assertEquals(s.cpf, db.pendingDeletionDao().getByStudentCode(s.studentCode)!!.cpf)
    }

    @Test
    fun moduleAccessAndCompletion() = runBlocking<Unit> {
        val (_, prof) = accounts()
        modulesAndQuestions()
        val s = student(prof)
        // Module 2 cannot start before Module 1. Completing from the portal needs the lesson to
        // have been opened first.
        assertTrue(err(repo.startModuleForStudent(s.id, 2)).message.contains("Módulo 1"))
        val now = System.currentTimeMillis()
        assertTrue(err(repo.completeModuleByStudentFromPortal(s.id, 1, now, null)).message.contains("Abra a aula"))
        ok(repo.startModuleForStudent(s.id, 1))
        // Completed one minute (60_000 ms) after now with 30 as the last argument, after the
        // module was started; the result counts as double-checked for module 1.
        val m1 = ok(repo.completeModuleByStudentFromPortal(s.id, 1, now + 60_000, 30))
        assertTrue(m1.isDoubleCheckedFor(1))
        assertTrue(err(repo.completeModuleForStudent(s.id, 3)).message.contains("anterior"))
        ok(repo.completeModuleForStudent(s.id, 2))
        // Attendance for an already completed module is refused. Completing module 3 by attendance
        // authorizes the exam and sets APTO_PROVA.
        assertTrue(err(repo.registerModuleAttendanceByProfessor(prof, s.id, 2)).message.contains("já concluiu"))
        val done = ok(repo.registerModuleAttendanceByProfessor(prof, s.id, 3))
        assertTrue(done.examAuthorized)
        assertEquals("APTO_PROVA", done.status)

        // Revoking module 1 access clears the student's unlock flag. Releasing module 2 marks it
        // released until resetModulesForCourseActivation clears every release.
        ok(repo.setModuleAccess(prof, s.id, 1, false))
        assertFalse(db.studentDao().getById(s.id)!!.module1Unlocked)
        assertTrue(ok(repo.releaseModuleByProfessor(prof, 2)).isReleasedToStudents)
        repo.resetModulesForCourseActivation()
        assertFalse(db.courseModuleDao().getById(2)!!.isReleasedToStudents)
    }

    @Test
    fun failedExamNeedsRetakeAndSecondFailureRestartsCourse() = runBlocking<Unit> {
        val (_, prof) = accounts()
        modulesAndQuestions()
        val s = student(prof)
        // The exam is refused until all three modules are done.
        assertTrue(err(submit(s, "A")).message.contains("Conclua os Módulos"))
        finishModules(s.id)

        // All "B" against an all-"A" key gives 0%. The student becomes REPROVADO with one failure
        // counted in the current cycle, and further submissions get the first-failure block
        // message.
        val first = ok(submit(s, "B"))
        assertFalse(first.approved)
        assertEquals(0, first.scorePercent)
        val failed = db.studentDao().getById(s.id)!!
        assertEquals("REPROVADO", failed.status)
        assertEquals(1, failed.failedAttemptsInCycle)
        assertEquals(ExamAttemptPolicy.FIRST_FAILURE_BLOCK_MESSAGE, err(submit(s, "A")).message)

        // A retake can be authorized once per failure; a second authorization is refused.
        assertEquals(ExamAttemptPolicy.SECOND_ATTEMPT_RELEASED_SUCCESS_MESSAGE, (repo.authorizeRetake(prof, s.id) as ActionResult.Success).message)
        assertTrue(err(repo.authorizeRetake(prof, s.id)).message.contains("já foi autorizada"))
        // The second failure of the cycle moves the student to REPROVADO_LIMITE_TENTATIVAS, marks
        // a course redo as pending and advances studyCycle to 2. From then on, submissions get the
        // redo message.
        assertEquals(2, ok(submit(s, "C")).attemptNumber)
        val redo = db.studentDao().getById(s.id)!!
        assertEquals("REPROVADO_LIMITE_TENTATIVAS", redo.status)
        assertTrue(redo.isCourseRedoPending)
        assertEquals(2, redo.studyCycle)
        assertEquals(ExamAttemptPolicy.COURSE_REDO_MESSAGE, err(submit(s, "A")).message)
        // Refused submissions store nothing, so only the two graded attempts exist.
        assertEquals(2, repo.attemptsFlow.first().size)
    }

    @Test
    fun approvedExamIssuesCertificateAndCard() = runBlocking<Unit> {
        val (sup, prof) = accounts()
        ok(repo.updateCourseConfig(sup, 70, 1, "Pr. Ana Lima", "Diretora", "https://api.example/"))
        modulesAndQuestions()
        val s = student(prof)
        val other = student(prof, "111.444.777-35", "beto@exemplo.com.br")
        // Authorizing the exam needs all three modules completed.
        assertTrue(err(repo.authorizeFinalExam(prof, s.id)).message.contains("3 módulos"))
        finishModules(s.id)
        finishModules(other.id)
        ok(repo.authorizeFinalExam(prof, s.id))
        // Applying the exam at once covers both students who have finished the modules, whether or
        // not they were authorized one by one. It opens a window of 20 minutes, 1,200,000 ms.
        assertEquals(2, ok(repo.applyExamSimultaneously(prof)).size)
        val window = repo.getCourseConfig()
        assertEquals(20 * 60 * 1000L, window.activeExamEndsAt!! - window.activeExamStartedAt!!)

        // Lower-case "a" still scores 100%, so answers are compared without regard to case. Once
        // approved, a student cannot submit again.
        val attempt = ok(submit(s, "a"))
        assertTrue(attempt.approved)
        assertEquals(100, attempt.scorePercent)
        assertEquals("APROVADO", db.studentDao().getById(s.id)!!.status)
        assertTrue(err(submit(s, "A")).message.contains("já foi aprovado"))

        // Approval issues exactly one certificate and one ID card. The certificate's verification
        // URL ends with its auth code, and the CPF is masked except for its middle groups.
        val cert = db.certificateDao().getByStudent(s.id).single()
        assertTrue(cert.authCode.startsWith("EXMP-CERT-"))
        assertTrue(cert.verificationUrl.endsWith(cert.authCode))
        assertEquals("***.982.247-**", cert.maskedCpf)
        val card = db.digitalIdCardDao().getByStudent(s.id).single()
        assertTrue(card.approved)
        assertTrue(card.authCode.startsWith("ICBM-CARD-"))
        // Calling this for an already approved student returns the existing card and certificate,
        // with the same auth codes and the signer name from the config.
        val (sameCard, sameCert) = repo.ensureNonDuplicateDocumentsForStudent(db.studentDao().getById(s.id)!!)
        assertEquals(card.authCode, sameCard.authCode)
        assertEquals(cert.authCode, sameCert!!.authCode)
        assertEquals("Pr. Ana Lima", sameCert.signerName)
        // Only the superadmin may generate the certificate PDF. The card's PDF already exists on
        // disk after approval.
        assertTrue(err(repo.ensureCertificatePdfFile(prof, cert)).message.contains("Restrição"))
        assertTrue(ok(repo.ensureCertificatePdfFile(sup, cert)).length() > 0)
        assertTrue(java.io.File(card.pdfPath!!).length() > 0)
        assertTrue(repo.activityLogsFlow.first().any { it.action == "PROVA_FINALIZADA" && it.actorEmail == s.studentCode })
    }
}
