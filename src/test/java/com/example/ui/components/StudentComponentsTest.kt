/*
 * Pins two pure helpers from the student components. studentStatusLabelAndColor ranks a block
 * above expiry and expiry above the stored status. studentPhotoModel picks the photo source from a
 * local path, a relative server path, a synced file, a direct URL and an API base. A
 * TemporaryFolder provides a real file on disk, so the existence check runs against the file
 * system.
 */
package com.example.ui.components

import com.example.ui.theme.AmberPending
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.SlateText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StudentComponentsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun statusChipBlockWinsOverExpiryAndExpiryOverStatus() {
        assertEquals("BLOQUEADO" to CrimsonRejected, studentStatusLabelAndColor("APROVADO", expired = true, isBlocked = true))
        assertEquals("EXPIRADO" to CrimsonRejected, studentStatusLabelAndColor("APROVADO", expired = true, isBlocked = false))
        assertEquals("APROVADO" to EmeraldApproved, studentStatusLabelAndColor("APROVADO", expired = false, isBlocked = false))
        // The status EM_FORMACAO is shown with a space and accents, and an unknown status passes
        // through unchanged in the neutral SlateText color.
        assertEquals("EM FORMAÇÃO" to AmberPending, studentStatusLabelAndColor("EM_FORMACAO", expired = false, isBlocked = false))
        assertEquals("OUTRO" to SlateText, studentStatusLabelAndColor("OUTRO", expired = false, isBlocked = false))
    }

    @Test
    fun photoComesFromAnExistingLocalFileThenTheRemoteUrlThenTheFallback() {
        val base = "https://api.example/api/"
        val synced = tmp.newFile("synced.jpg")
        val missing = tmp.root.resolve("missing.jpg").path
        // The first path does not exist, so the existing synced file wins, returned as a File and
        // not as a path string.
        assertEquals(synced, studentPhotoModel(missing, "uploads/a.jpg", synced.path, null, base))
        // A relative path is resolved against the host root, dropping the api/ segment of the
        // base, and it is preferred over the direct URL.
        assertEquals("https://api.example/uploads/a.jpg", studentPhotoModel(missing, "uploads/a.jpg", null, "https://api.example/api/foto.php?codigo=X", base))
        // A bare file name gets the uploads/photos/ prefix.
        assertEquals("https://api.example/uploads/photos/a.jpg", studentPhotoModel(missing, "a.jpg", null, null, base))
        // A blank relative path counts as absent, so the direct URL is used.
        assertEquals("https://api.example/api/foto.php?codigo=X", studentPhotoModel(null, " ", null, "https://api.example/api/foto.php?codigo=X", base))
        // With every source missing there is no model at all.
        assertNull(studentPhotoModel(null, null, null, null, base))
    }
}
