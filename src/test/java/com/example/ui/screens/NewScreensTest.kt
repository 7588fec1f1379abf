/*
 * Renders single Compose screens and dialogs inside a plain Robolectric ComponentActivity and
 * drives them through test tags and visible text. Each callback handed to a screen appends a short
 * description to calls. Every test therefore ends by asserting the exact ordered list of triggered
 * callbacks, while validation messages are checked as nodes on screen. Inputs that a test changes
 * midway are held in mutableStateOf, which recomposes the shown screen without setting it again.
 * The @After hook removes the content so the next test can reach idle.
 */
package com.example.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.audio.CourseAudioUiState
import com.example.data.local.AdminPermissions
import com.example.data.local.CourseModuleEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.remote.ConnectionKind
import com.example.data.remote.NetworkStatusInfo
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ViaCepResponse
import com.example.data.repository.LocalBackupSummary
import com.example.server.CourseServerState
import com.example.ui.viewmodel.CourseActivationMode
import com.example.ui.viewmodel.PendingRemoteReauth
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewScreensTest {

    // The manifest declares only MainActivity, so the content goes into a bare ComponentActivity.
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so this log starts empty every time.
     */
    private val calls = mutableListOf<String>()
    /**
     * Fixed users returned through the ok callbacks; their roles are what the success entries
     * record.
     */
    private val prof = UserEntity(id = 2, email = "prof@x.org", name = "Prof", role = "PROFESSOR", passwordHash = "h")
    private val admin = UserEntity(id = 1, email = "root@x.org", name = "Root", role = "SUPERADMIN", passwordHash = "h")

    /**
     * Built once per test instance; show creates, starts and resumes it through setup.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    private fun show(content: @Composable () -> Unit) = activity.setup().get().setContent(content = content)

    // Detaching the content disposes its composition, so a focused field's blinking cursor does
    // not keep the next test from getting idle.
    @After
    fun close() {
        activity.get().findViewById<android.view.ViewGroup>(android.R.id.content)?.removeAllViews()
        rule.waitForIdle()
    }

    // Scrolled into view first when it sits in a scrolling column (a click off screen is lost).
    private fun node(tag: String) = rule.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }
    private fun click(tag: String) = node(tag).performClick()
    private fun type(tag: String, text: String) = node(tag).performTextInput(text)

    @Test
    fun splashWaitsForInitialization() {
        // Kept false through the first idle to show that the splash calls back only after
        // initialization turns true.
        val initialized = mutableStateOf(false)
        show { SplashScreen(initialized.value) { calls += "done" } }
        rule.waitForIdle()
        assertTrue(calls.isEmpty())
        initialized.value = true
        rule.waitForIdle()
        assertEquals(listOf("done"), calls)
    }

    @Test
    fun loginAndFirstRunRequireTheirFieldsThenHandOverWithTheSuccessRoute() {
        // Flipped to false after setup so the same screen switches from the first-run form to the
        // login form.
        val firstRun = mutableStateOf(true)
        show {
            LoginScreen(
                isOnline = false, isFirstRun = firstRun.value, isEmptyDbOffline = true,
                onLogin = { e, p, ok -> calls += "login $e $p"; ok(prof) },
                onCompleteSetup = { a, b, c, d, e, f, ok -> calls += "setup $a $b $c $d $e $f"; ok(admin) },
                onLoginSuccess = { calls += "success ${it.role}" }
            )
        }
        // The notice for an empty database while offline appears because isOnline is false and
        // isEmptyDbOffline is true.
        rule.onNodeWithTag("login_empty_db_offline").assertExists()
        // An empty setup submit shows the message below and reaches no callback, since the first
        // logged entry is the filled setup.
        click("setup_submit")
        rule.onNodeWithText("Preencha e-mail, nome e senha do Superadmin e do Professor.").assertExists()
        // Only the field groups indexed 0 and 3 are filled, for the Superadmin and the Professor,
        // and that is enough for setup to reach its callback with six values.
        listOf("setup_email_0" to "root@x.org", "setup_name_0" to "Root", "setup_password_0" to "Senha123!",
            "setup_email_3" to "prof@x.org", "setup_name_3" to "Prof", "setup_password_3" to "Senha456!").forEach { (t, v) -> type(t, v) }
        click("setup_submit")
        firstRun.value = false
        click("login_submit")
        rule.onNodeWithText("Informe o login/e-mail de acesso e a senha.").assertExists()
        type("login_email", "prof@x.org")
        type("login_password", "Senha456!")
        click("login_submit")
        // Opening the footer modal adds nothing to calls.
        click("login_footer_button")
        rule.onNodeWithTag("login_footer_modal").assertExists()
        // Each success entry follows its own operation and carries the role of the user passed to
        // ok: SUPERADMIN after setup, PROFESSOR after login.
        assertEquals(
            listOf("setup root@x.org Root Senha123! prof@x.org Prof Senha456!", "success SUPERADMIN", "login prof@x.org Senha456!", "success PROFESSOR"),
            calls
        )
    }

    @Test
    fun forcedPasswordChangeShowsLocalAndViewModelErrorsAndRoutesOnSuccess() {
        // The screen's lambda reads answer when it is called, so reassigning it changes the
        // outcome without recomposing; this first answer reports a view-model error through err.
        var answer: (((String) -> Unit), ((UserEntity) -> Unit)) -> Unit = { err, _ -> err("A nova senha deve ser diferente da atual.") }
        show {
            ForceChangePasswordScreen(prof, { c, n, f, err, ok -> calls += "$c $n $f"; answer(err, ok) }, { calls += "changed ${it.email}" }, { calls += "logout" })
        }
        click("force_submit")
        rule.onNodeWithText("Preencha a senha atual, a nova senha e a confirmação.").assertExists()
        type("force_current", "old")
        type("force_new", "new")
        type("force_confirm", "new")
        click("force_submit")
        rule.onNodeWithText("A nova senha deve ser diferente da atual.").assertExists()
        // Now the same callback succeeds with a user that no longer has to change the password.
        answer = { _, ok -> ok(prof.copy(mustChangePassword = false)) }
        click("force_submit")
        click("force_password_logout")
        // Two identical entries come from the two filled submits; the empty first submit never
        // reached the callback.
        assertEquals(listOf("old new new", "old new new", "changed prof@x.org", "logout"), calls)
    }

    @Test
    fun reauthDialogNeedsThePasswordAndShowsTheServerError() {
        // The passed error is shown at once, and an empty password blocks confirm with its own
        // message.
        show { RemoteReauthDialog(PendingRemoteReauth("prof@x.org", "Sessão expirada."), false, "Senha incorreta.", { calls += "confirm $it" }, { calls += "dismiss" }) }
        rule.onNodeWithText("Senha incorreta.").assertExists()
        click("reauth_confirm")
        rule.onNodeWithText("Digite sua senha para confirmar a autenticação.").assertExists()
        type("reauth_password", "Senha456!")
        click("reauth_confirm")
        // Only one confirm is logged, with the typed password; dismiss is never triggered.
        assertEquals(listOf("confirm Senha456!"), calls)
    }

    @Test
    fun activateCourseSavesTheLocationActivatesInTheChosenModeAndShowsTheLink() {
        val running = mutableStateOf(CourseServerState())
        val mode = mutableStateOf<CourseActivationMode?>(null)
        // The missing-location dialog is up first and is closed with its OK button.
        val missing = mutableStateOf(true)
        show {
            ActivateCourseScreen(
                serverState = running.value, networkStatus = NetworkStatusInfo(true, ConnectionKind.WIFI, "127.0.0.1"),
                publicSessionUrl = null, isSyncing = false, userRole = "PROFESSOR",
                professorLocation = null, isSavingLocation = false, locationError = null,
                showMissingLocationDialog = missing.value, onDismissMissingLocationDialog = { missing.value = false },
                onClearLocationError = {},
                onLookupCep = { cep, _, ok -> calls += "cep $cep"; ok(ViaCepResponse(localidade = "Curitiba", uf = "PR")) },
                onSaveProfessorLocation = { cep, _, _, _, city, uf, radius, _ -> calls += "save $cep $city $uf $radius" },
                isWebPortalEnabled = false, selectedActivationMode = mode.value, isSyncingPublicSession = false,
                publicSessionSyncError = "Falha no portal.",
                onSelectActivationMode = { mode.value = it }, onRetryPublicSessionSync = { calls += "retry" },
                pendingRemoteReauth = null, isConfirmingRemoteReauth = false, remoteReauthError = null,
                onConfirmRemoteReauth = {}, onDismissRemoteReauth = {},
                onActivateCourse = { calls += "activate" }, onActivateCourseWithMode = { calls += "activate $it" },
                onStopCourse = { calls += "stop" }, onOpenModule = { calls += "module $it" }, onSynchronizeData = {}, onBack = {}
            )
        }
        rule.onNodeWithText("OK").performClick()
        click("save_location_button")
        rule.onNodeWithText("Informe a Cidade e a UF das aulas.").assertExists()
        // location_field_0 takes the CEP. The lookup fills the city and UF from the stubbed
        // response, so the second save passes validation.
        type("location_field_0", "80010000")
        click("lookup_cep_button")
        // The radius was never typed, which leaves a trailing space after PR in the logged save.
        click("save_location_button")
        // With no mode chosen, activation calls onActivateCourse; after mode_public it calls
        // onActivateCourseWithMode with PUBLIC_4G_5G.
        click("activate_course_button")
        click("mode_public")
        click("activate_course_button")
        // Swapping in a running state makes the screen build the link from the network IP, the
        // port 8080, the session code and the token.
        running.value = CourseServerState(isRunning = true, port = 8080, sessionCode = "T1", accessToken = "k")
        rule.onNodeWithText("http://127.0.0.1:8080/?turma=T1&token=k").assertExists()
        rule.onNodeWithTag("course_qr").assertExists()
        click("retry_public_sync")
        click("open_module_2")
        click("stop_course_button")
        assertEquals(listOf("cep 80010000", "save 80010000 Curitiba PR ", "activate", "activate PUBLIC_4G_5G", "retry", "module 2", "stop"), calls)
    }

    @Test
    fun moduleDetailReleasesRegistersAttendanceAndPlaysTheModuleAudio() {
        val module = CourseModuleEntity(1, 1, "Capelania Hospitalar", "Módulo 1", "Apresentação", "", "")
        // expiresAt of Long.MAX_VALUE keeps the student unexpired whatever the clock reads.
        val student = StudentEntity(
            id = 7, studentCode = "A7", fullName = "Ana", cpf = "", email = "", phone = "", birthDate = "", institutionName = "",
            ecclesiasticalRole = "", cep = "", street = "", number = "", neighborhood = "", city = "", stateUf = "",
            expiresAt = Long.MAX_VALUE, responsibleProfessor = "prof@x.org", module1StudentCompletedAt = 1L
        )
        show {
            // Positional callbacks, of which only play, the two release forms and attendance log.
            // The logged release 1 has no second value, so the one-argument release form fired,
            // not the two-argument one.
            ModuleDetailScreen(
                1, "PROFESSOR", listOf(module), listOf(student), true, CourseAudioUiState(),
                {}, { calls += "play $it" }, {}, {}, {}, {}, {}, {}, {}, {},
                { id, r -> calls += "release $id $r" }, { calls += "release $it" },
                { s, m -> calls += "attendance $s $m" }, { _, _ -> }, { _, _ -> }, {}, {}
            )
        }
        click("module_release")
        click("audio_play")
        // The student row lies further down the list, so the list itself is scrolled to the tagged
        // node before the click.
        rule.onNodeWithTag("module_detail_list").performScrollToNode(hasTestTag("btn_concluir_aluno_A7"))
        click("btn_concluir_aluno_A7")
        // Attendance reports the student id 7 and module 1, not the student code.
        assertEquals(listOf("release 1", "play 1", "attendance 7 1"), calls)
    }

    @Test
    fun questionBankShowsTheAnswerKeyAndGoesBack() {
        // The correct option is C, so the key line and the check mark both point at option c.
        val q = QuestionEntity(1, "M1", "O que é capelania?", "a", "b", "c", "d", "C", "Porque sim.")
        show { QuestionBankScreen(listOf(q), true) { calls += "back" } }
        rule.onNodeWithText("Gabarito: C").assertExists()
        rule.onNodeWithText("C) c  ✓").assertExists()
        rule.onNodeWithTag("top_bar_back").performClick()
        assertEquals(listOf("back"), calls)
    }

    @Test
    fun governanceCreatesUsersAndServesTheProfessorAccount() {
        // A third user gives a second Bloquear button that goes through the general block
        // callback.
        val intercessor = UserEntity(id = 3, email = "int@x.org", name = "Int", role = "INTERCESSOR", passwordHash = "h")
        show {
            GovernanceUsersDialog(
                admin, listOf(admin, prof, intercessor), prof,
                { n, e, p, r, perms, done -> calls += "save $e $n $r $p ${perms[AdminPermissions.VIEW_LOGS]}"; done() },
                { e, b -> calls += "block $e $b" }, { e, p, _ -> calls += "reset $e $p" },
                { calls += "block prof $it" }, { p, done -> calls += "reset prof $p"; done() }, {}
            )
        }
        click("governance_new_user")
        click("staff_save")
        // Saving with empty fields shows this message and does not reach the save callback.
        rule.onNodeWithText("Preencha nome, e-mail e a senha inicial.").assertExists()
        type("staff_name", "Adm")
        type("staff_email", "adm@x.org")
        type("staff_password", "Senha789!")
        // Choosing this label makes the saved role ADMINISTRADOR.
        rule.onNodeWithText("Administrador").performClick()
        click("perm_VIEW_LOGS")
        click("staff_save")
        // The first Bloquear targets the professor and goes to its dedicated callback as block
        // prof true; the second blocks the intercessor by e-mail.
        rule.onAllNodesWithText("Bloquear")[0].performClick()
        rule.onAllNodesWithText("Bloquear")[1].performClick()
        rule.onAllNodesWithText("Redefinir senha")[0].performClick()
        // Confirming with an empty password shows the prompt below and logs nothing; the typed
        // password then reaches the professor reset callback, which calls done.
        click("reset_password_confirm")
        rule.onNodeWithText("Informe a nova senha.").assertExists()
        type("reset_password_field", "Nova12345")
        click("reset_password_confirm")
        assertEquals(listOf("save adm@x.org Adm ADMINISTRADOR Senha789! true", "block prof true", "block int@x.org true", "reset prof Nova12345"), calls)
    }

    @Test
    fun backupsRestoreOnlyAfterConfirmationAndServerActionsNeedTheNetwork() {
        val local = LocalBackupSummary("b1.json", "/data/b1.json", 2048, "abc", 0L, true)
        show {
            BackupAndIntegrityDialog(
                admin, false, listOf(local), listOf(ServerBackupItemDto(fileName = "s1.sql")), true, emptyList(), false,
                { calls += "export" }, { calls += "restore $it" }, {}, {}, {}, {}, { calls += "server $it" }, {}
            )
        }
        click("backup_export_local")
        // A local restore takes two steps: only the confirm click logs the restore, and it passes
        // the file path, not the name.
        click("backup_restore_b1.json")
        click("backup_restore_confirm")
        // The server create and restore buttons are asserted disabled, so the server callback
        // never appears in calls.
        rule.onNodeWithTag("backup_create_server").assertIsNotEnabled()
        rule.onNodeWithTag("backup_restore_s1.sql").assertIsNotEnabled()
        // The flags passed in also bring up the changed-files warning.
        rule.onNodeWithText("Arquivos alterados desde a linha de base!").assertExists()
        assertEquals(listOf("export", "restore /data/b1.json"), calls)
    }
}
