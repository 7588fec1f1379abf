/*
 * Checks PhotoOrientationHelper's fallbacks for a file that is not an image, and the source
 * rectangle it computes to centre-crop a photo into a box.
 */
package com.example.core.util

import android.app.Application
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoOrientationHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun unreadablePhotosAndCropBox() {
        val notImage = File(app.filesDir, "notes.txt").apply { writeText("not an image") }
        assertFalse(PhotoOrientationHelper.isValidLocalImageFile(notImage.absolutePath))
        assertFalse(PhotoOrientationHelper.isValidLocalImageFile(null))
        // Unreadable input: the raw path stays, a picked file gives no path.
        assertEquals(notImage.absolutePath, PhotoOrientationHelper.normalizeAndPersistFile(app, notImage.absolutePath))
        assertEquals("", PhotoOrientationHelper.saveNormalizedFromUri(app, Uri.fromFile(notImage)))

        // A 3:4 box on a landscape photo keeps the middle columns.
        assertEquals(Rect(25, 0, 55, 40), PhotoOrientationHelper.centerCropSrcRect(80, 40, RectF(0f, 0f, 102f, 136f)))
    }
}
