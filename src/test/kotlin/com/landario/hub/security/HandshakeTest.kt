/*
 * Tests the checks between the hub and a child app. HubHandshake issues a bootstrap ticket for a
 * child and checks the child's reply in a fixed order. BootstrapTicket signs with a shared secret,
 * verifies against a given clock and can be consumed once. RogueIntentDetector trusts an intent
 * only when the binder caller's uid belongs to the expected package with the expected certificate,
 * and ChildProcessTracker reports a child alive only when its main process runs. Packages, uids
 * and processes are arranged through Robolectric shadows.
 */
package com.landario.hub.security

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.download.TestCert
import com.landario.hub.security.HandshakeFailure.CERT_MISMATCH
import com.landario.hub.security.HandshakeFailure.SIGNATURE_MISMATCH
import com.landario.hub.security.HandshakeFailure.TICKET_EXPIRED
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** Job 5: hub handshake tickets, the caller trust check and the child process check. */
@RunWith(RobolectricTestRunner::class)
class HandshakeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val child = "com.landario.child"
    private val cert = TestCert("child-key")

    @Test
    fun hubTicketCarriesItsSignatureAndRefusesTamperExpiryAndAnotherChild() = runBlocking {
        val apk = "/data/app/child.apk"
        // The child's APK path is registered as signed with the child key, so that key is what the
        // handshake reads from it.
        shadowOf(context.packageManager).setPackageArchiveInfo(apk, cert.packageInfo(child))
        val hub = HubHandshake(context, SecureSessionStorage(context))
        val ticket = hub.createBootstrapTicket("acc", "session", child, cert.sha256, "token")
        // The ticket lives exactly TICKET_TTL_MS from the moment it is issued.
        assertEquals(ticket.issuedAt + HubHandshake.TICKET_TTL_MS, ticket.expiresAt)

        // Every call here is expected to fail; the child's signature argument is always null.
        suspend fun verify(t: BootstrapTicket, childCert: String = cert.sha256) =
            (hub.verifyChildResponse(t, childCert, null, apk) as HandshakeResult.Failure).failure
        // The hub's signature holds, so the check reaches the child's certificate, then its signature.
        assertEquals(CERT_MISMATCH, verify(ticket, TestCert("other").sha256))
        assertEquals(SIGNATURE_MISMATCH, verify(ticket))
        assertEquals(SIGNATURE_MISMATCH, verify(ticket.copy(childPackageName = "com.evil")))
        // A past expiresAt is reported as TICKET_EXPIRED, not as a signature failure.
        assertEquals(TICKET_EXPIRED, verify(ticket.copy(expiresAt = System.currentTimeMillis() - 1)))
    }

    @Test
    fun signedTicketVerifiesIsConsumedOnceAndExpires() {
        // consume records tickets in a shared replay cache, so the cache is emptied first.
        BootstrapTicket.resetReplayCache()
        val secret = TrustCertificate.generateSecret()
        val now = System.currentTimeMillis()
        val ticket = BootstrapTicket("t1", "acc", "session", ttlSeconds = 300, issuedAt = now, nonce = "n1").sign(secret)
        // With a ttl of 300 s the ticket is still valid at exactly now + 300000 ms and expired one
        // millisecond later, so the bound is inclusive.
        assertEquals(BootstrapTicket.VerifyResult.Valid, ticket.verify(secret, now + 300_000))
        assertEquals(BootstrapTicket.VerifyResult.Expired, ticket.verify(secret, now + 300_001))
        assertEquals(BootstrapTicket.VerifyResult.InvalidSignature, ticket.verify(TrustCertificate.generateSecret(), now))
        // The signature covers accountId and runtimeSessionId, so changing either one breaks it.
        assertEquals(BootstrapTicket.VerifyResult.InvalidSignature, ticket.copy(accountId = "other").verify(secret, now))
        assertEquals(BootstrapTicket.VerifyResult.InvalidSignature, ticket.copy(runtimeSessionId = "other").verify(secret, now))
        // The first consume succeeds and records the ticket; the second is refused as a replay.
        assertTrue(ticket.consume(secret))
        assertFalse(ticket.consume(secret))
    }

    @Test
    fun callerMustBeTheExpectedPackageWithItsInstalledCertificateAndChildMustRun() {
        shadowOf(context.packageManager).installPackage(cert.packageInfo(child))
        // Uid 10001 maps to the child and 10002 to another package. The calling uid, not the
        // extra, decides who the caller is.
        shadowOf(context.packageManager).setPackagesForUid(10_001, child)
        shadowOf(context.packageManager).setPackagesForUid(10_002, "com.evil")
        ShadowBinder.setCallingUid(10_001)
        fun trusted(caller: String?, certSha: String?) = RogueIntentDetector.isTrustedCaller(
            context, Intent().apply { caller?.let { putExtra(RogueIntentDetector.EXTRA_CALLER_PACKAGE, it) } }, child, certSha,
        )
        // Certificate digests compare case-insensitively, since the uppercase form is accepted.
        assertTrue(trusted(child, cert.sha256.uppercase()))
        assertFalse(trusted(child, TestCert("forged").sha256))
        assertFalse(trusted("com.evil", null))
        assertFalse(trusted(null, null))
        // Another app that names the child in the extra is still not the child.
        ShadowBinder.setCallingUid(10_002)
        assertFalse(trusted(child, cert.sha256))

        val am = shadowOf(context.getSystemService(ActivityManager::class.java))
        // A process named child:remote is a secondary process and does not count; only a process
        // named exactly after the package does.
        am.setProcesses(listOf(RunningAppProcessInfo("$child:remote", 1, null)))
        assertFalse(ChildProcessTracker.isChildAlive(context, child))
        am.setProcesses(listOf(RunningAppProcessInfo(child, 2, null)))
        assertTrue(ChildProcessTracker.isChildAlive(context, child))
    }
}
