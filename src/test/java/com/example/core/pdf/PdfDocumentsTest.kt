package com.example.core.pdf

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.CertificateEntity
import com.example.data.local.DigitalIdCardEntity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PdfDocumentsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The page's text and the QR code read from the page rendered to an image. */
    private fun readPage(file: File): Pair<String, String> = Loader.loadPDF(file).use { doc ->
        val image = PDFRenderer(doc).renderImage(0, 3f)
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val qr = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))),
            mapOf(DecodeHintType.TRY_HARDER to true)
        )
        PDFTextStripper().getText(doc) to qr.text
    }

    @Test
    fun cardAndCertificatePdfsShowStudentCodeAndReadableQr() {
        val card = DigitalIdCardEntity(
            studentId = 1, attemptId = 1, studentCode = "ICBM-2025-0001", studentName = "Maria da Silva",
            cpf = "529.982.247-25", institutionName = "Igreja Exemplo", ecclesiasticalRole = "Diaconisa",
            photoPath = null, authCode = "ICBM-CARD-7F3A9C", statusLabel = "APROVADO", approved = true,
            issuedAt = 1_735_700_000_000, validUntil = 1_767_236_000_000,
            verificationUrl = "https://verify.example/verificar.php?tipo=carteirinha&codigo=ICBM-CARD-7F3A9C"
        )
        val (cardText, cardQr) = readPage(DigitalIdCardPdfGenerator.generatePdf(app, card))
        assertTrue(cardText.contains("Maria da Silva") && cardText.contains("ICBM-CARD-7F3A9C"))
        assertEquals(card.verificationUrl, cardQr)

        val cert = CertificateEntity(
            studentId = 1, attemptId = 1, studentCode = "ICBM-2025-0001", studentName = "Maria da Silva",
            maskedCpf = "529.***.***-25", courseName = "Curso de Capelania", workloadHours = 1,
            authCode = "ICBM-CERT-51D0E2", signerName = "Diretoria", signerRole = "Coordenação",
            completedAt = 1_735_700_000_000, issuedAt = 1_735_700_000_000,
            verificationUrl = "https://certificates.example/verificar.php?tipo=certificado&codigo=ICBM-CERT-51D0E2"
        )
        val certFile = CertificatePdfGenerator.generatePdf(app, cert)
        val (certText, certQr) = readPage(certFile)
        assertTrue(certText.contains("MARIA DA SILVA") && certText.contains("Código: ICBM-CERT-51D0E2"))
        assertEquals(cert.verificationUrl, certQr)
        assertEquals(File(app.filesDir, "pdfs/certificado_ICBM-CERT-51D0E2.pdf"), certFile)
    }

    @Test
    fun viewerPrintAndWhatsAppGetTheFileAsContentUri() {
        val file = File(app.filesDir, "pdfs").apply { mkdirs() }.resolve("carteirinha_X.pdf").apply { writeText("%PDF-1.4") }
        val shadowApp = shadowOf(app)

        PdfActionsHelper.openPdfViewer(app, file)
        val view = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.example.fileprovider/pdfs/carteirinha_X.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The host has no print service, so printing opens the PDF in a viewer.
        PdfActionsHelper.printPdfDocument(app, file, "Certificado ICBM - Maria", true)
        assertEquals(view.data, shadowApp.nextStartedActivity.data)

        PdfActionsHelper.sharePdfViaWhatsApp(app, file, "Aluno: Maria")
        val send = shadowApp.nextStartedActivity
        assertEquals("com.whatsapp", send.`package`)
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("Aluno: Maria", send.getStringExtra(Intent.EXTRA_TEXT))

        // Without WhatsApp, the share sheet gets the same PDF and text.
        shadowApp.checkActivities(true)
        val chooser = ComponentName("android", "ChooserActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(chooser)
            addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        PdfActionsHelper.sharePdfViaWhatsApp(app, file, "Aluno: Maria")
        val shared = shadowApp.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(null, shared.`package`)
        assertEquals(view.data, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
