package com.example.ui.viewmodel

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ChamarIcbmApp
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.repository.StudentRegistrationInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServers

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: ChamarIcbmApp = ApplicationProvider.getApplicationContext()
    private lateinit var remote: StandInServers

    /** Runs the main looper (viewModelScope) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The stand-in server as the config's API, and the device online, before the view model starts. */
    private fun viewModel(): MainViewModel {
        remote = StandInServers.start(tmp.newFolder())
        runBlocking {
            app.initializer.ensureInitialized()
            app.database.courseConfigDao().upsert(app.repository.getCourseConfig().copy(apiBaseUrl = remote.baseUrl))
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return MainViewModel(app).also { vm -> waitFor("init") { vm.isInitialized.value } }
    }

    private fun MainViewModel.feedbackAfter(action: MainViewModel.() -> Unit): FeedbackMessage {
        clearFeedback()
        action()
        waitFor("feedback") { feedback.value != null && !isSyncing.value }
        return feedback.value!!
    }

    /** The database singleton outlives the test's application; later test classes start from a new file. */
    @After
    fun stop() {
        remote.stop()
        app.database.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun setupLoginRegisterAndSynchronize() {
        val vm = viewModel()
        var setupUser: UserEntity? = null
        val setup = vm.feedbackAfter {
            completeInitialSetup("super@icbm.org", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1") { setupUser = it }
        }
        assertFalse(setup.text, setup.isError)
        assertEquals("SUPERADMIN", setupUser?.role)

        var professor: UserEntity? = null
        vm.login("prof@icbm.org", "profsenha1") { professor = it }
        waitFor("login") { professor != null }
        assertEquals("PROFESSOR", vm.currentUser.value?.role)

        var student: StudentEntity? = null
        val input = StudentRegistrationInput(
            null, "Ana Maria Souza", "529.982.247-25", "ana@exemplo.com.br", "11987654321", "10/05/1990", "Igreja Central",
            "Membro", "01310100", "Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", true, "senha123"
        )
        val registered = vm.feedbackAfter { registerStudent(input, onSuccess = { student = it }) }
        assertFalse(registered.text, registered.isError)

        val synced = vm.feedbackAfter { synchronizeData() }
        assertFalse(synced.text, synced.isError)
        val stored = runBlocking { app.database.studentDao().getByCode(student!!.studentCode) }
        assertEquals("SYNCED", stored?.syncStatus)

        val refused = vm.feedbackAfter { login("prof@icbm.org", "senha-errada") {} }
        assertTrue(refused.isError)
        assertEquals("PROFESSOR", vm.currentUser.value?.role)
    }
}
