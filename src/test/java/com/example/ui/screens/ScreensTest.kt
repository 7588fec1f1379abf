/*
 * Drives the Compose screens under Robolectric against a real MainViewModel on the test
 * application, so each click has to pass through the view model into the Room database before the
 * test's waits are met. The rule chain creates the temporary folder before StandInApp, which takes
 * a new folder from it. The empty compose rule lets each test host its own content in an activity
 * built by show. professorSession runs first-run setup and login, then seeds two students through
 * the DAO. Tests assert on visible texts and tags and poll the view model or DAO with waitFor.
 */
package com.example.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.ChamarIcbmApp
import com.example.data.local.StudentEntity
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

import stubs.StandInApp
import stubs.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ScreensTest {
    private val tmp = TemporaryFolder()
    /**
     * The folder must be the outer rule: StandInApp's lambda calls tmp.newFolder() in its before
     * step, which works only after TemporaryFolder has created its root.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(StandInApp { tmp.newFolder() })
    /**
     * An empty compose rule starts no activity itself; show builds one and sets its content, and
     * compose then finds that content's nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: ChamarIcbmApp = ApplicationProvider.getApplicationContext()

    private fun student(code: String, name: String, cpf: String, status: String) = StudentEntity(
        studentCode = code, fullName = name, cpf = cpf, email = "$code@exemplo.com.br", phone = "11987654321",
        birthDate = "10/05/1990", institutionName = "Igreja Central", ecclesiasticalRole = "Membro", cep = "01310100",
        street = "Av. Paulista", number = "1000", neighborhood = "Bela Vista", city = "São Paulo", stateUf = "SP",
        expiresAt = System.currentTimeMillis() + 86_400_000L, responsibleProfessor = "prof@icbm.org", status = status
    )

    /** A signed-in professor's view model, online against the stand-in server, with two students. */
    private fun professorSession(): MainViewModel {
        val vm = MainViewModel(app)
        // completeInitialSetup needs the view model to be initialized, so this wait comes first.
        waitFor("init") { vm.isInitialized.value }
        vm.completeInitialSetup("super@icbm.org", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1") {}
        // Setup reports through feedback, and login is tried only once that message has appeared.
        waitFor("setup") { vm.feedback.value != null }
        vm.login("prof@icbm.org", "profsenha1") {}
        waitFor("login") { vm.currentUser.value != null }
        // Students are inserted straight through the DAO after login, not through the view model,
        // so the screens see them only through the database flows.
        runBlocking {
            app.database.studentDao().insert(student("ICBM-1", "Ana Maria Souza", "529.982.247-25", "EM_FORMACAO"))
            app.database.studentDao().insert(student("ICBM-2", "Bruno Lima", "111.444.777-35", "APROVADO"))
        }
        return vm
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        // Each call builds and sets up a new ComponentActivity and puts the given content on it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    /** The students screen with the view model's students and callbacks, as the app joins them. */
    private fun showStudentsScreen(vm: MainViewModel, role: String) = show {
        // collectAsState starts from an empty list, so the screen first composes with no students
        // and recomposes when the flow emits the rows.
        val students by vm.students.collectAsState(emptyList())
        // Module, exam, retake and the admin edit and delete callbacks reach the view model;
        // renew, launch exam, register and back do nothing here.
        StudentsManagementScreen(
            role = role, students = students, isOnline = true,
            onSetModuleAccess = vm::setModuleAccess, onCompleteModule = vm::completeModuleForStudent,
            onAuthorizeExam = vm::authorizeFinalExam, onAuthorizeRetake = vm::authorizeRetake,
            onRenewValidity = {}, onLaunchExamForStudent = {}, onEditStudentAdmin = vm::updateStudentByAdmin,
            onDeleteStudentAdmin = vm::deleteStudentByAdmin, onNavigateRegister = {}, onBack = {}
        )
    }

    @Test
    fun professorDashboardCountsTheStudentsAndLogsOutThroughTheViewModel() {
        val vm = professorSession()
        val user = vm.currentUser.value!!
        show {
            val stats by vm.dashboardStats.collectAsState()
            val server by vm.courseServerState.collectAsState()
            ProfessorDashboardScreen(
                user = user, stats = stats, serverState = server, isOnline = true, isSyncing = false,
                onSyncClick = vm::synchronizeData, onNavigate = {},
                onChangeOwnPassword = { c, n, k, err, done -> vm.changeOwnPassword(c, n, k, err) { done() } }, onLogout = vm::logout
            )
        }
        // The stats flow must count both seeded students before the screen is read, or the text
        // "2" may not be shown yet.
        waitFor("stats") { vm.dashboardStats.value.totalStudents == 2 }
        compose.onNodeWithText("Total de Alunos").assertExists()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithTag("professor_logout_button").performClick()
        // currentUser turning null shows that the tagged button's click reached vm::logout.
        waitFor("logout") { vm.currentUser.value == null }
    }

    @Test
    fun studentsScreenListsTheStudentsAndConfirmsAModuleThroughTheViewModel() {
        val vm = professorSession()
        showStudentsScreen(vm, "PROFESSOR")
        compose.onNodeWithText("Bruno Lima").assertExists()
        compose.onNodeWithText("Ana Maria Souza").performClick()
        // The wait below checks that clicking the first Confirmar node set module1CompletedAt on
        // ICBM-1.
        compose.onAllNodesWithText("Confirmar")[0].performClick()
        waitFor("module 1 confirmed") {
            // runBlocking reads the row again on each poll, and waitFor idles the main looper
            // between reads so the view model's coroutine can finish the update.
            runBlocking { app.database.studentDao().getByCode("ICBM-1") }?.module1CompletedAt != null
        }
        assertNotNull(runBlocking { app.database.studentDao().getByCode("ICBM-1") }?.module1CompletedAt)
    }

    @Test
    fun deletingAStudentFromTheDetailsLeavesNoDialogOpen() {
        // No login here: the wait shows that the superadmin created by setup becomes the current
        // user, which matches the SUPERADMIN role given to the screen.
        val vm = MainViewModel(app)
        waitFor("init") { vm.isInitialized.value }
        vm.completeInitialSetup("super@icbm.org", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1") {}
        waitFor("superadmin session") { vm.currentUser.value != null }
        runBlocking { app.database.studentDao().insert(student("ICBM-1", "Ana Maria Souza", "529.982.247-25", "EM_FORMACAO")) }
        showStudentsScreen(vm, "SUPERADMIN")
        compose.onNodeWithText("Ana Maria Souza").performClick()
        // performScrollTo brings the delete button into view inside the details before the click.
        compose.onNodeWithTag("btn_delete_student_admin").performScrollTo().performClick()
        compose.onNodeWithText("Excluir").performClick()
        waitFor("deleted") { runBlocking { app.database.studentDao().getByCode("ICBM-1") } == null }
        // Once the row is gone, no dialog may be left on screen.
        compose.onAllNodes(isDialog()).assertCountEquals(0)
    }
}
