package com.example

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {

    @Test
    fun committedIdsLoadTheirResources() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("Chamar ICBM", context.getString(R.string.app_name))
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.img_icbm_logo)
        assertNotNull(logo)
        assertNotNull(context.resources.getFont(R.font.montserrat))
        assertNotNull(context.resources.getXml(R.xml.file_paths))
    }
}
