package com.example.core.util

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoAndGeoHelpersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A 40×20 JPEG, red on the left and blue on the right, tagged "rotate 90° to view". */
    private fun sidewaysPhoto(): File {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 40) for (y in 0 until 20) setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        }
        val file = File(app.cacheDir, "camera").apply { mkdirs() }.resolve("cam_1.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    private fun assertUpright(path: String) {
        assertTrue(path.startsWith(File(app.filesDir, "photos").path))
        val stored = BitmapFactory.decodeFile(path)
        assertEquals(20 to 40, stored.width to stored.height)
        // Turned clockwise, the left (red) half is now on top.
        assertTrue(Color.red(stored.getPixel(10, 5)) > 200 && Color.blue(stored.getPixel(10, 35)) > 200)
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun rotatedPhotosAreStoredUpright() {
        val camera = sidewaysPhoto()
        assertUpright(PhotoOrientationHelper.normalizeAndPersistFile(app, camera.absolutePath))
        assertUpright(PhotoOrientationHelper.saveNormalizedFromUri(app, Uri.fromFile(camera)))

        assertTrue(PhotoOrientationHelper.isValidLocalImageFile(camera.absolutePath))
        val notImage = File(app.filesDir, "notes.txt").apply { writeText("not an image") }
        assertFalse(PhotoOrientationHelper.isValidLocalImageFile(notImage.absolutePath))
        assertFalse(PhotoOrientationHelper.isValidLocalImageFile(null))
        // Unreadable input: the raw path stays, a picked file gives no path.
        assertEquals(notImage.absolutePath, PhotoOrientationHelper.normalizeAndPersistFile(app, notImage.absolutePath))
        assertEquals("", PhotoOrientationHelper.saveNormalizedFromUri(app, Uri.fromFile(notImage)))

        // A 3:4 box on a landscape photo keeps the middle columns.
        assertEquals(Rect(25, 0, 55, 40), PhotoOrientationHelper.centerCropSrcRect(80, 40, RectF(0f, 0f, 102f, 136f)))
    }

    @Test
    fun geocodeAddressGivesTheGeocodersFirstMatch() = runBlocking {
        val geocoder = Geocoder(app, Locale("pt", "BR"))
        val paulista = Address(Locale("pt", "BR")).apply { latitude = -23.5614; longitude = -46.6559 }
        shadowOf(geocoder).setFromLocation(listOf(paulista))
        assertEquals(
            -23.5614 to -46.6559,
            GeoLocationHelper.geocodeAddress(app, "01310-100", "Av. Paulista", "1000", "Bela Vista", "São Paulo", "SP", geocoder)
        )

        shadowOf(geocoder).setErrorMessage("sem serviço")
        assertNull(GeoLocationHelper.geocodeAddress(app, "", "", "", "", "São Paulo", "SP", geocoder))
    }
}
