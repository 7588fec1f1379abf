/*
 * Exercises MainViewModel from end to end on the Robolectric application: first-run setup, login,
 * student registration, sync, photo handling, exam submission, and the card and certificate PDFs
 * it hands to other apps through intents. StandInApp, set up after the temporary folder, points
 * the app at local servers and marks the device online before each test. The helpers build on each
 * other: viewModel waits for initialization, professorViewModel runs setup and then logs the
 * professor in, and register submits one fixed student. The PDFs are read back with PDFBox, and
 * the QR code on the rendered page is decoded with ZXing.
 */
package com.example.ui.viewmodel

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.example.ChamarIcbmApp
import com.example.core.util.GeoLocationHelper
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.repository.ExamAnswerSubmission
import com.example.data.repository.StudentRegistrationInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubs.StandInApp
import stubs.waitFor

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val tmp = TemporaryFolder()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(StandInApp { tmp.newFolder() })
    private val app: ChamarIcbmApp = ApplicationProvider.getApplicationContext()

    /** A view model on the app that StandInApp pointed at the stand-ins and put online. */
    private fun viewModel(): MainViewModel {
        // Every other helper assumes isInitialized is already true before it calls the view model.
        return MainViewModel(app).also { vm -> waitFor("init") { vm.isInitialized.value } }
    }

    /**
     * Old feedback is cleared first, so a message from an earlier action cannot satisfy the wait.
     * It also waits for isSyncing to drop, so that during a sync only the message present once it
     * ends is returned.
     */
    private fun MainViewModel.feedbackAfter(action: MainViewModel.() -> Unit): FeedbackMessage {
        clearFeedback()
        action()
        waitFor("feedback") { feedback.value != null && !isSyncing.value }
        return feedback.value!!
    }

    @After
    fun stop() {
        // Tests replace the geocoder factory on a shared object, so it is reset after each one to
        // keep a stubbed geocoder out of the next test.
        GeoLocationHelper.newGeocoder = { Geocoder(it, Locale("pt", "BR")) }
    }

    private fun MainViewModel.loginAs(email: String, password: String) {
        var user: UserEntity? = null
        // The callback's user, not feedback, ends the wait; if no user arrives, waitFor fails the
        // test after 20 s.
        login(email, password) { user = it }
        waitFor("login") { user != null }
    }

    /** The first-run setup, then the professor logged in. */
    private fun professorViewModel(): MainViewModel = viewModel().apply {
        var setupUser: UserEntity? = null
        // Setup must report success, and its callback gets the created user, which must be the
        // superadmin and not the professor.
        val setup = feedbackAfter {
            completeInitialSetup("super@icbm.org", "Super Admin", "supersenha1", "prof@icbm.org", "Professor Um", "profsenha1") { setupUser = it }
        }
        assertFalse(setup.text, setup.isError)
        assertEquals("SUPERADMIN", setupUser?.role)
        // The professor becomes the current user only after this explicit login.
        loginAs("prof@icbm.org", "profsenha1")
        assertEquals("PROFESSOR", currentUser.value?.role)
    }

    private fun MainViewModel.register(photoPath: String?): StudentEntity {
        var student: StudentEntity? = null
        val input = StudentRegistrationInput(
            photoPath, "Ana Maria Souza", "529.982.247-25", "ana@exemplo.com.br", "11987654321", "10/05/1990", "Igreja Central",
            "Membro", "01310100", "Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", true, "senha123"
        )
        // Feedback and onSuccess are awaited separately, so the student is waited for after the
        // feedback.
        val registered = feedbackAfter { registerStudent(input, onSuccess = { student = it }) }
        assertFalse(registered.text, registered.isError)
        waitFor("registration") { student != null }
        return student!!
    }

    /** The next intent the app started, once the view model's job has sent it. */
    private fun nextIntent(): Intent {
        // peek leaves the intent queued and nextStartedActivity then removes it, so repeated calls
        // return intents in the order they were started.
        waitFor("intent") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** The PDF behind the intent's content URI: its text, and the QR code read from its page rendered to an image. */
    private fun readPdf(uri: Uri): Pair<String, String> = Loader.loadPDF(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).use { doc ->
        val image = PDFRenderer(doc).renderImage(0, 3f)
        // getRGB fills a row-major array whose stride equals the width, the layout that
        // RGBLuminanceSource reads.
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // TRY_HARDER asks for a more thorough search. decode throws when it finds no QR code,
        // which fails the test.
        val qr = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))),
            mapOf(DecodeHintType.TRY_HARDER to true)
        )
        PDFTextStripper().getText(doc) to qr.text
    }

    /** A 40×20 JPEG, red on the left and blue on the right, tagged "rotate 90° to view". */
    private fun sidewaysPhoto(): File {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
            // Columns with x below 20 are red, so the left half of the 40-pixel width is red and
            // the right half blue.
            for (x in 0 until 40) for (y in 0 until 20) setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        }
        val file = File(app.cacheDir, "camera").apply { mkdirs() }.resolve("cam_1.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.absolutePath).apply {
            // The pixels stay landscape; only the EXIF tag says the image must be turned 90°
            // clockwise to be upright.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    private fun assertUpright(path: String) {
        // The result must be a copy under filesDir/photos, not the camera file left where it was.
        assertTrue(path.startsWith(File(app.filesDir, "photos").path))
        val stored = BitmapFactory.decodeFile(path)
        // Width and height swap once the rotation is applied to the pixels, so 40×20 becomes
        // 20×40.
        assertEquals(20 to 40, stored.width to stored.height)
        // Turned clockwise, the left (red) half is now on top.
        assertTrue(Color.red(stored.getPixel(10, 5)) > 200 && Color.blue(stored.getPixel(10, 35)) > 200)
        // With the pixels already turned, the orientation tag must be cleared or a viewer would
        // rotate them a second time.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun setupLoginRegisterAndSynchronize() {
        val vm = professorViewModel()
        val student = vm.register(null)

        // After sync, the registered student's row must be marked SYNCED.
        val synced = vm.feedbackAfter { synchronizeData() }
        assertFalse(synced.text, synced.isError)
        val stored = runBlocking { app.database.studentDao().getByCode(student.studentCode) }
        assertEquals("SYNCED", stored?.syncStatus)

        // A wrong password must give error feedback and leave the professor's session as it was.
        val refused = vm.feedbackAfter { login("prof@icbm.org", "senha-errada") {} }
        assertTrue(refused.isError)
        assertEquals("PROFESSOR", vm.currentUser.value?.role)
    }

    @Test
    fun approvedStudentsPhotoCardAndCertificate() {
        val vm = professorViewModel()
        val camera = sidewaysPhoto()
        // The content-URI copy and the camera-path normalization must each give an upright copy
        // under photos.
        assertUpright(vm.copyUriToInternalPhoto(app, Uri.fromFile(camera)))
        val photo = vm.normalizeCameraPhoto(app, camera.absolutePath)
        assertUpright(photo)

        // All modules done and the exam released, the student answers every question right.
        val student = vm.register(photo).copy(module1CompletedAt = 1, module2CompletedAt = 1, module3CompletedAt = 1, examAuthorized = true)
        runBlocking { app.database.studentDao().update(student) }
        // Answering each question with its own correctOption makes every answer right.
        val answers = runBlocking { app.database.questionDao().getAll() }.map { ExamAnswerSubmission(it.id, it.correctOption) }
        var attempt: ExamAttemptEntity? = null
        vm.submitExamAttempt(student.id, System.currentTimeMillis() - 60_000, answers) { attempt = it }
        waitFor("exam") { attempt != null }
        assertTrue(attempt!!.approved)

        // single() fails unless exactly one card exists for the student after the approved
        // attempt.
        val card = runBlocking { app.database.digitalIdCardDao().getByStudent(student.id) }.single()
        vm.openDigitalCardPdf(app, card)
        val view = nextIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer gets a FileProvider content URI under pdfs/ with a read grant, since another
        // app cannot open the app's private file by path.
        assertTrue(view.data.toString().startsWith("content://com.example.fileprovider/pdfs/"))
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val (cardText, cardQr) = readPdf(view.data!!)
        assertTrue(cardText.contains("Ana Maria Souza") && cardText.contains(card.authCode))
        // The PDF's text must hold the name and authCode, and its QR code must encode exactly the
        // card's verificationUrl.
        assertEquals(card.verificationUrl, cardQr)

        // While Robolectric does not check that started activities resolve, the send intent goes
        // out with its package set and the viewer's URI as its stream.
        vm.shareDigitalCardWhatsApp(app, card)
        val send = nextIntent()
        assertEquals("com.whatsapp", send.`package`)
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Aluno: Ana Maria Souza"))
        // Without WhatsApp, the share sheet gets the same PDF.
        shadowOf(app).checkActivities(true)
        val chooser = ComponentName("android", "ChooserActivity")
        shadowOf(app.packageManager).apply {
            // A registered chooser activity with a default ACTION_CHOOSER filter lets the fallback
            // chooser intent resolve.
            addActivityIfNotPresent(chooser)
            addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        vm.shareDigitalCardWhatsApp(app, card)
        // The started intent is the chooser, and its EXTRA_INTENT is the inner send, which must
        // have no package and the same stream URI.
        val shared = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(null, shared.`package`)
        assertEquals(view.data, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Checking is turned off again so later intents are recorded without needing to resolve.
        shadowOf(app).checkActivities(false)

        // Certificates are the superadmin's; with no print service, printing opens the PDF in a viewer.
        vm.loginAs("super@icbm.org", "supersenha1")
        val cert = runBlocking { app.database.certificateDao().getByStudent(student.id) }.single()
        vm.downloadCertificatePdf(app, cert)
        val certUri = nextIntent().data!!
        val (certText, certQr) = readPdf(certUri)
        // The certificate shows the name in capitals, and its code after the label "Código:".
        assertTrue(certText.contains("ANA MARIA SOUZA") && certText.contains("Código: ${cert.authCode}"))
        assertEquals(cert.verificationUrl, certQr)
        vm.printCertificatePdf(app, cert)
        // Printing must open the very URI that the download produced.
        assertEquals(certUri, nextIntent().data)
    }

    @Test
    fun geocodedAddressFillsTheProfessorsLocation() {
        val vm = professorViewModel()
        val paulista = Address(Locale("pt", "BR")).apply { latitude = -23.5614; longitude = -46.6559 }
        // The shadow geocoder answers every lookup with this one address, so the saved location
        // must carry its coordinates.
        GeoLocationHelper.newGeocoder = { Geocoder(it).also { g -> shadowOf(g).setFromLocation(listOf(paulista)) } }
        vm.saveProfessorLocation("01310-100", "Av. Paulista", "1000", "Bela Vista", "São Paulo", "SP", "200") {}
        // The wait covers both the location value and the saving flag, so the assertion reads the
        // settled result.
        waitFor("location") { vm.professorLocation.value != null && !vm.isSavingLocation.value }
        assertEquals(-23.5614 to -46.6559, vm.professorLocation.value!!.let { it.latitude to it.longitude })

        // A street address the geocoder cannot place is refused.
        GeoLocationHelper.newGeocoder = { Geocoder(it).also { g -> shadowOf(g).setErrorMessage("sem serviço") } }
        vm.saveProfessorLocation("01310-100", "Rua Nenhuma", "1", "", "São Paulo", "SP", "200") {}
        waitFor("error") { vm.locationError.value != null }
        // The failure is reported through locationError with this fixed Portuguese prefix, not
        // through professorLocation.
        assertTrue(vm.locationError.value!!.startsWith("Não foi possível obter as coordenadas"))
    }
}
