/*
 * Exercises the login lock by driving ApiAuthStore's failure counter by hand, the way the
 * repository pairs it with PasswordHasher: each wrong password is recorded and a right one resets
 * the count.
 */
package com.example.core.security

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiAuthStoreTest {

    @Test
    fun fiveWrongPasswordsInARowLockTheLoginUntilReset() {
        val store = ApiAuthStore(ApplicationProvider.getApplicationContext())
        val hash = PasswordHasher.hashPassword("senha-certa")
        // Two hashes of the same password differ, so a password check has to go through
        // verifyPassword, never string equality of hashes.
        assertNotEquals(hash, PasswordHasher.hashPassword("senha-certa"))
        val login = "Prof@Escola.example"

        // As the repository does: a wrong password records a failure, a right one resets.
        repeat(4) {
            assertFalse(PasswordHasher.verifyPassword("errada$it", hash))
            assertEquals(0L, store.recordFailedLogin(login))
        }
        store.resetLoginAttempts(login)
        // The leading space and lower case still count against the same login, and none of these
        // four locks, which shows the earlier reset cleared the first four; the fifth failure
        // below therefore locks.
        repeat(4) { assertEquals(0L, store.recordFailedLogin(" prof@escola.example")) }
        assertEquals(ApiAuthStore.LOCK_SECONDS, store.recordFailedLogin(login))
        assertTrue(store.getLockRemainingSeconds(login) in 1..ApiAuthStore.LOCK_SECONDS)

        assertTrue(PasswordHasher.verifyPassword("senha-certa", hash))
        store.resetLoginAttempts(login)
        assertEquals(0L, store.getLockRemainingSeconds(login))
    }
}
