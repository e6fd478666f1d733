/*
 * Exercises the auth repository against the test backend through the application's shared
 * instance, checking both the AuthResult it returns and what SecureSessionStorage holds
 * afterwards. After Backend.connect, each test walks one flow: register, verify, login, me,
 * bootstrap and logout; a password reset; the mapping of server errors; and bootstrap with a
 * revoked or an unreachable session.
 */
package com.landario.hub.data

import com.landario.hub.HubApplication
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.AuthErrorCode
import com.landario.hub.data.api.HubRuntimeConfig
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.repository.AuthResult
import com.landario.hub.data.repository.BootstrapResult
import com.landario.hub.testing.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * Getters rather than vals: each access reads the current application instance, or builds a
     * new storage object over the same context.
     */
    private val auth get() = HubApplication.get().authRepository
    private val storage get() = SecureSessionStorage(Backend.context)

    @Before
    fun connect() {
        Backend.connect()
    }

    /**
     * Casts to Failure, so a success where a failure was expected fails the test with a
     * ClassCastException.
     */
    private fun failureCode(result: AuthResult<*>) = (result as AuthResult.Failure).errorCode

    @Test
    fun registerVerifyLoginMeLogout() = runBlocking {
        val email = Backend.newEmail()
        val registered = auth.register(email, "Secret#123", "Lan") as AuthResult.Success
        assertEquals(email, registered.data.email)
        // Not verified yet: login is refused.
        assertEquals(AuthErrorCode.NOT_VERIFIED, failureCode(auth.login(email, "Secret#123")))

        assertTrue(auth.verifyEmail(email, Backend.server.lastCode(email)!!) is AuthResult.Success)
        val login = auth.login(email, "Secret#123") as AuthResult.Success
        // Login must persist the token it returned, so the stored copy is compared with it.
        assertEquals(login.data.sessionToken, storage.loadSession()!!.sessionToken)

        val me = auth.me() as AuthResult.Success
        assertEquals("Lan", me.data.displayName)
        assertTrue(auth.bootstrap() is BootstrapResult.AuthenticatedOnline)

        assertTrue(auth.logout() is AuthResult.Success)
        assertNull(storage.loadSession())
        // Once the stored session is gone, me reports NO_TOKEN.
        assertEquals(AuthErrorCode.NO_TOKEN, failureCode(auth.me()))
    }

    @Test
    fun passwordResetChangesThePassword() = runBlocking {
        val email = Backend.newEmail()
        // Signs in with a known old password so the test can prove that it stops working.
        Backend.signIn(email, "Old#Pass1")
        assertTrue(auth.resetRequest(email) is AuthResult.Success)
        assertTrue(auth.resetConfirm(email, Backend.server.lastCode(email)!!, "New#Pass2") is AuthResult.Success)

        assertEquals(AuthErrorCode.INVALID_CREDENTIALS, failureCode(auth.login(email, "Old#Pass1")))
        assertTrue(auth.login(email, "New#Pass2") is AuthResult.Success)
    }

    @Test
    fun serverErrorsComeBackAsTheCodesOwnFailures() = runBlocking {
        val email = Backend.newEmail()
        Backend.signIn(email)
        assertEquals(AuthErrorCode.EMAIL_TAKEN, failureCode(auth.register(email, "Secret#123")))
        assertEquals(AuthErrorCode.INVALID_CREDENTIALS, failureCode(auth.login(email, "wrong-pass")))
        // Registers a second fresh address, leaving it unverified, then verifies it with a code
        // other than the one sent.
        val wrongCode = auth.verifyEmail(Backend.newEmail().also { auth.register(it, "Secret#123") }, "000000")
        assertEquals(AuthErrorCode.OTP_INVALID, failureCode(wrongCode))
        // Failures carry the HTTP status and the request URL alongside the mapped code.
        assertEquals(400, (wrongCode as AuthResult.Failure).httpStatus)
        assertNotNull(wrongCode.url)
    }

    @Test
    fun revokedSessionIsDroppedAtBootstrapButKeptWhenOffline() = runBlocking {
        val login = Backend.signIn()
        // The server revokes the token at logout; the saved copy is put back as a stale session.
        auth.logout()
        storage.saveSession(login)
        // With the token revoked, bootstrap returns Unauthenticated and deletes the saved copy.
        assertEquals(BootstrapResult.Unauthenticated, auth.bootstrap())
        assertNull(storage.loadSession())

        Backend.signIn()
        // With no server answering at the base URL, bootstrap cannot check the session, so it
        // keeps it and reports OfflineSavedSession.
        HubRuntimeConfig.setBaseUrl(Backend.context, "http://127.0.0.1:1/")
        ApiClient.rebuildClients()
        assertTrue(auth.bootstrap() is BootstrapResult.OfflineSavedSession)
        assertNotNull(storage.loadSession())
    }
}
