/*
 * Test stand-in, not app code: android.graphics.pdf.PdfDocument needs Android's native PDF writer,
 * which the JVM host lacks (under Robolectric startPage throws "document is closed!"). This
 * Robolectric shadow, registered in src/test/resources/robolectric.properties, gives each page a
 * bitmap canvas SCALE times the page's size in points (drawn by Robolectric's native graphics,
 * graphicsMode=NATIVE), and writeTo writes the pages into a real PDF with Apache PDFBox: the bitmap
 * as the page image, and the strings drawn with drawText as an invisible text layer over it (as in
 * a scanned PDF with OCR), so the text can still be found and extracted.
 */
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private const val SCALE = 3

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<PdfDocument.Page>()
    private var closed = false

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, PageCanvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
        pages += page
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.info }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            for (page in pages) {
                val canvas = page.canvas as PageCanvas
                val width = page.info.pageWidth.toFloat()
                val height = page.info.pageHeight.toFloat()
                val pdPage = PDPage(PDRectangle(width, height)).also { doc.addPage(it) }
                val image = LosslessFactory.createFromImage(doc, canvas.toBufferedImage())
                PDPageContentStream(doc, pdPage).use { stream ->
                    stream.drawImage(image, 0f, 0f, width, height)
                    for (text in canvas.texts) {
                        stream.beginText()
                        stream.setRenderingMode(RenderingMode.NEITHER)
                        stream.setFont(font, text.size)
                        stream.newLineAtOffset(text.x, height - text.y)
                        // Helvetica has no glyph for a few symbols (✂): those are left out.
                        stream.showText(text.text.filter { runCatching { font.encode(it.toString()) }.isSuccess })
                        stream.endText()
                    }
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        closed = true
    }
}

/** A page's drawing surface in points, backed by a bitmap; it keeps each string drawn and where. */
class PageCanvas(private val bitmap: Bitmap) : Canvas(bitmap) {
    class DrawnText(val text: String, val x: Float, val y: Float, val size: Float)

    val texts = mutableListOf<DrawnText>()

    init {
        scale(SCALE.toFloat(), SCALE.toFloat())
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        super.drawText(text, x, y, paint)
        val shift = when (paint.textAlign) {
            Paint.Align.CENTER -> paint.measureText(text) / 2f
            Paint.Align.RIGHT -> paint.measureText(text)
            else -> 0f
        }
        @Suppress("DEPRECATION")
        val point = floatArrayOf(x - shift, y).also { matrix.mapPoints(it) }
        texts += DrawnText(text, point[0] / SCALE, point[1] / SCALE, paint.textSize)
    }

    fun toBufferedImage(): BufferedImage {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB).apply {
            setRGB(0, 0, width, height, pixels, 0, width)
        }
    }
}
