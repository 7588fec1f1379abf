/*
 * The start of the app on this host: `mvn -B test -Dtest=StartApp` starts the stand-ins of the
 * remote server and the CEP service (StandInServers) on 127.0.0.1, points the app's API and CEP
 * settings at them, launches MainActivity under Robolectric and prints the texts of the first
 * screen it settles on, with a PNG of the window in target/start-screen.png. StandInApp is the rule
 * that does the setup for this start and for the tests that run the activity.
 */
package stubs

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ChamarIcbmApp
import com.example.MainActivity
import com.example.data.local.AppDatabase
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServers
import java.io.File

/** Runs the main looper (viewModelScope, Room's callbacks) until [done] holds, for at most 20 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Stand-ins up, the app's settings at them and the device online before the activity starts; all undone after. */
class StandInApp(private val dataDir: () -> File) : ExternalResource() {
    val app: ChamarIcbmApp get() = ApplicationProvider.getApplicationContext()
    lateinit var servers: StandInServers

    override fun before() {
        // The activity's view model factory is a static singleton holding the first test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        servers = StandInServers.start(dataDir())
        runBlocking {
            app.initializer.ensureInitialized()
            app.database.courseConfigDao().upsert(app.repository.getCourseConfig().copy(apiBaseUrl = servers.baseUrl))
        }
        app.getSharedPreferences(SyncRepository.PREFS_NAME, 0).edit().putString(SyncRepository.KEY_CEP_BASE_URL, servers.cepBaseUrl).commit()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The database singleton outlives the test's application; the next test starts from a new file. */
    override fun after() {
        servers.stop()
        app.database.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val tmp = TemporaryFolder()
    private val standIns = StandInApp { tmp.newFolder() }
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(standIns).around(compose)

    @Test
    fun start() {
        println("Remote server stand-in: ${standIns.servers.baseUrl}  CEP stand-in: ${standIns.servers.cepBaseUrl}")
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasTestTag("login_submit") or hasTestTag("setup_submit")).fetchSemanticsNodes().isNotEmpty()
        }
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/start-screen.png")
        png.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
