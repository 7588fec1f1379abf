package com.example

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.example.data.repository.ActionResult
import com.example.data.repository.StudentRegistrationInput
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.StandInApp
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val tmp = TemporaryFolder()
    private val standIns = StandInApp { tmp.newFolder() }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(standIns).around(compose)

    /** Runs the main looper while waiting, where the view model's network replies resume. */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        stubs.waitFor("$matcher") { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    private fun type(vararg fields: Pair<String, String>) = fields.forEach { (tag, text) -> compose.onNodeWithTag(tag).performTextInput(text) }

    private fun login(email: String, password: String, logoutButton: String) {
        type("login_email" to email, "login_password" to password)
        compose.onNodeWithTag("login_submit").performScrollTo().performClick()
        waitFor(hasTestTag(logoutButton))
    }

    /**
     * Clicks the node once it is enabled (the slide buttons wait out the modal's server check),
     * scrolling the home's list to it first when it is not composed.
     */
    private fun tap(tag: String) {
        if (compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()) compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))
        waitFor(hasTestTag(tag) and isEnabled())
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Each tile opens its screen (showing the title given) or, for a null title, a dialog; back shows the home again. */
    private fun tilesOpenAndReturn(vararg tiles: Pair<String, String?>) = tiles.forEach { (tile, title) ->
        tap(tile)
        if (title == null) waitFor(isDialog()) else waitFor(hasText(title, substring = true) and !hasTestTag(tile)).also { waitFor(hasTestTag(tile), false) }
        Espresso.pressBack()
        waitFor(isDialog(), false)
        waitFor(hasScrollToNodeAction())
    }

    private fun logout(button: String) {
        tap(button)
        waitFor(hasTestTag("login_submit"))
    }

    private fun firstRunSetup() {
        waitFor(hasTestTag("setup_submit"))
        type(
            "setup_email_0" to "super@icbm.org", "setup_name_0" to "Super Admin", "setup_password_0" to "supersenha1",
            "setup_email_3" to "prof@icbm.org", "setup_name_3" to "Professor Um", "setup_password_3" to "profsenha1"
        )
        compose.onNodeWithTag("setup_submit").performScrollTo().performClick()
        waitFor(hasTestTag("superadmin_logout_button"))
    }

    private fun professorHome() {
        firstRunSetup()
        logout("admin_menu_sair")
        login("prof@icbm.org", "profsenha1", "professor_logout_button")
    }

    @Test
    fun firstRunSetupLoginsAndEveryHomeTile() {
        firstRunSetup()
        tilesOpenAndReturn(
            "admin_menu_professor" to null, "admin_menu_config" to null, "admin_menu_alunos" to "Buscar por Nome",
            "admin_menu_resultados" to "Resultados das Provas", "admin_menu_certificados" to "Certificados Emitidos",
            "admin_menu_carteirinhas" to "Carteiras Digitais", "admin_menu_relatorios" to "Relatórios Institucionais",
            "admin_menu_sync" to "Sincronização MySQL", "admin_menu_backup" to null, "admin_menu_logs" to "Histórico de Atividades",
            "admin_menu_own_password" to null
        )
        // The intercessor account, saved through the view model call of the superadmin's users dialog.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        var saved = false
        compose.runOnUiThread { vm.saveStaffUser("irma@icbm.org", "Irmã Intercessora", "INTERCESSOR", "orasenha1", emptyMap()) { saved = true } }
        stubs.waitFor("the intercessor saved") { saved }
        logout("admin_menu_sair")

        login("prof@icbm.org", "profsenha1", "professor_logout_button")
        tilesOpenAndReturn(
            "btn_ativar_curso_dashboard" to "Ativar Curso", "menu_cadastrar_aluno" to "Ficha de Inscrição • ICBM",
            "menu_gerenciar_alunos" to "Buscar por Nome", "menu_slide" to null, "menu_banco_questoes" to "Banco de Questões",
            "menu_resultados_provas" to "Resultados das Provas", "menu_carteirinhas" to "Carteiras Digitais",
            "menu_certificados" to "Certificados Emitidos", "menu_relatorios" to "Relatórios Institucionais",
            "menu_configuracoes" to null
        )
        logout("menu_sair")

        // A password the superadmin set must be changed at the first login.
        login("irma@icbm.org", "orasenha1", "force_submit")
        type("force_current" to "orasenha1", "force_new" to "novasenha2", "force_confirm" to "novasenha2")
        tap("force_submit")
        waitFor(hasTestTag("intercessor_logout_button"))
        tilesOpenAndReturn("intercessor_password_button" to null)
        logout("intercessor_logout_button")
    }

    @Test
    fun moduleAudioPlaysPausesAndStopsOnThePlayerThePortalAndTheServer() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        professorHome()
        tap("btn_ativar_curso_dashboard")
        tap("activate_course_button")
        waitFor(hasTestTag("open_module_1"))
        tap("open_module_1")
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        val course = standIns.app.localCourseServer.state.value
        val remote = standIns.servers.remote.store
        listOf("audio_play" to "PLAYING", "audio_pause" to "PAUSED", "audio_stop" to "STOPPED").forEach { (button, state) ->
            tap(button)
            stubs.waitFor(state) {
                vm.audioUiState.value.playbackState.name == state && remote.table("audio")[course.sessionCode]?.get("playbackState") == state
            }
            val portal = URL("http://127.0.0.1:${course.port}/audio?turma=${course.sessionCode}&token=${course.accessToken}").readText()
            assertTrue(portal, portal.contains("Estado: $state"))
        }
        assertEquals(1, vm.audioUiState.value.activeModuleId)
    }

    @Test
    fun anExamReleasedInTheStudentsDetailsIsTakenOnThisDeviceAndListedInTheResults() {
        professorHome()
        // A student who has concluded the three modules.
        runBlocking {
            val db = standIns.app.database
            val registered = standIns.app.repository.registerStudent("prof@icbm.org", "PROFESSOR", StudentRegistrationInput(null,
                "Ana Maria Souza", "529.982.247-25", "ana@exemplo.com.br", "11987654321", "10/05/1990", "Igreja Central", "Membro",
                "01310100", "Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", true, "senha123"), false)
            val student = (registered as ActionResult.Success).data
            db.studentDao().update(student.copy(module1CompletedAt = 1L, module2CompletedAt = 1L, module3CompletedAt = 1L))
        }
        tap("menu_gerenciar_alunos")
        waitFor(hasText("Ana Maria Souza"))
        compose.onNode(hasText("Ana Maria Souza") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        tap("btn_liberar_prova_individual")
        waitFor(hasTestTag("btn_iniciar_prova_dispositivo"))
        tap("btn_iniciar_prova_dispositivo")
        tap("btn_submit_exam")
        waitFor(hasText("Tentativa Nº: 1"))
        repeat(2) { Espresso.pressBack() }
        waitFor(hasTestTag("professor_logout_button"))
        tap("menu_resultados_provas")
        waitFor(hasText("Ana Maria Souza", substring = true))
    }

    @Test
    fun slideActivatesAndMovesToTheNextScreenOnTheServerAndInTheModal() {
        professorHome()
        tap("menu_slide")
        waitFor(isDialog())
        val slide = { standIns.servers.remote.store.table("slide")["estado"].orEmpty() }
        tap("btn_ativar_slide")
        waitFor(hasText("Papel de parede padrão"))
        assertEquals(true, slide()["slideActive"])
        tap("btn_slide_modulo_1")
        waitFor(hasTestTag("slide_screen_indicator") and hasText("Módulo 1. 1/15"))
        tap("btn_slide_next")
        waitFor(hasTestTag("slide_screen_indicator") and hasText("Módulo 1. 2/15"))
        assertEquals(listOf(1L, 2L), listOf(slide()["activeModule"], slide()["currentScreen"]))
    }
}
