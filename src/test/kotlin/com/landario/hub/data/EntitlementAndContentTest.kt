/*
 * Covers what an account may use: its entitlements, the operator grant path and its audit history,
 * game modules and release features, and content handles with their subtitle files. Repositories
 * come from their shared getInstance over the backend context. Backend.grant performs the
 * operator's grant, so a test can move an account from FREE to VIP or make it own a module. Each
 * test signs in a fresh account first, so results never depend on an earlier test's grants.
 */
package com.landario.hub.data

import com.landario.hub.data.repository.AuditRepository
import com.landario.hub.data.repository.ContentAccessFailure
import com.landario.hub.data.repository.ContentAccessRepository
import com.landario.hub.data.repository.ContentAccessResult
import com.landario.hub.data.repository.EntitlementRepository
import com.landario.hub.data.repository.GameModuleRepository
import com.landario.hub.data.repository.GameModuleResult
import com.landario.hub.data.repository.ReviewFailure
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.testing.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntitlementAndContentTest {
    private val entitlements get() = EntitlementRepository.getInstance(Backend.context)
    private val content get() = ContentAccessRepository.getInstance(Backend.context)

    @Before
    fun connect() {
        Backend.connect()
    }

    @Test
    fun newAccountIsFreeAndVipComesOnlyFromAnOperatorGrant() = runBlocking {
        val user = Backend.newEmail().also { Backend.signIn(it) }
        // force = true reloads from the server instead of reusing entitlements loaded for an
        // earlier account.
        val free = entitlements.loadEntitlements(force = true).getOrThrow()
        assertTrue(free.free)
        assertFalse(free.vip)
        // A new account has no grant events yet.
        assertEquals(emptyList<Any>(), (AuditRepository.getInstance(Backend.context).listGrantHistory() as ReviewResult.Success).data.events)

        Backend.grant(user, "VIP")
        Backend.grant(user, "MODULE", "mod-kh-longtieng")
        val paid = entitlements.loadEntitlements(force = true).getOrThrow()
        assertTrue(paid.vip)
        // The module list holds only the module that was granted by id.
        assertEquals(listOf("mod-kh-longtieng"), paid.modules.map { it.moduleId })
        val history = (AuditRepository.getInstance(Backend.context).listGrantHistory() as ReviewResult.Success).data.events
        // Each grant adds one audit event, so VIP plus the module make two.
        assertEquals(2, history.size)
        assertEquals(true, (entitlements.checkOwned("mod-kh-longtieng") as ReviewResult.Success).data)
    }

    @Test
    fun grantingNeedsAnOperator() = runBlocking {
        val user = Backend.newEmail().also { Backend.signIn(it) }
        // The account tries to grant itself VIP as its own actor; without an operator role, the
        // call fails.
        assertTrue(entitlements.grant(Backend.server.accountId(user), "VIP", null, "self", actor = user).isFailure)
    }

    @Test
    fun gameModulesAndReleaseFeatures() = runBlocking {
        Backend.signIn()
        val modules = GameModuleRepository.getInstance(Backend.context).getGameModules("game-kiemhiep")
        val list = (modules as GameModuleResult.Success).data.modules
        assertTrue(list.map { it.moduleId }.containsAll(listOf("mod-kh-viethoa", "mod-kh-longtieng")))
        // No VIP-gated module is owned by a FREE account.
        assertTrue(list.none { it.isOwned && it.entitlement == "VIP" })
        val features = GameModuleRepository.getInstance(Backend.context).getReleaseFeatures("kh-1.1.0")
        assertEquals(3, (features as GameModuleResult.Success).data.features.size)
        val missing = GameModuleRepository.getInstance(Backend.context).getGameModules("game-none")
        // An unknown game id maps to NOT_FOUND, compared as a whole Failure value.
        assertEquals(GameModuleResult.Failure<Any>(com.landario.hub.data.repository.GameModuleFailure.NOT_FOUND), missing)
    }

    @Test
    fun contentHandleAndItsSubtitleFiles() = runBlocking {
        Backend.signIn()
        // A handle is requested for a content id and a release; listing its files then needs both
        // the content id and the handle's id.
        val handle = (content.requestHandle("ct-kh-phude-vi", "kh-1.1.0") as ContentAccessResult.Success).data
        assertEquals("ct-kh-phude-vi", handle.contentId)
        val files = (content.listSubtitleFiles("ct-kh-phude-vi", handle.handleId) as ContentAccessResult.Success).data
        assertEquals(2, files.files.size)
        // VIP content is refused to a FREE account.
        assertEquals(
            ContentAccessResult.Failure<Any>(ContentAccessFailure.NO_AUTH),
            content.requestHandle("ct-kh-longtieng", "kh-1.1.0"),
        )
    }
}
