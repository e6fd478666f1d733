/*
 * Checks that the catalog repository accepts a snapshot only when its signature verifies under the
 * public key the app holds, and that it caches verified snapshots. Loads go through the shared
 * getInstance: force = true goes to the server, while a plain load may serve the cached snapshot.
 * setInstance(null) drops the shared instance, so the next getInstance behaves like a fresh start
 * that reads the cache back.
 */
package com.landario.hub.data

import com.landario.hub.data.api.CatalogApiError
import com.landario.hub.data.cache.CatalogCache
import com.landario.hub.data.repository.CatalogLoadState
import com.landario.hub.data.repository.CatalogRepository
import com.landario.hub.testing.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    @Before
    fun connect() {
        Backend.connect()
    }

    @Test
    fun loadsTheSignedSnapshotFromTheServerSetting() = runBlocking {
        // force = true skips the cache, so servedFromCache must be false here.
        val state = CatalogRepository.getInstance(Backend.context).loadCatalog(force = true) as CatalogLoadState.Ready
        assertFalse(state.servedFromCache)
        val apps = state.snapshot.apps.map { it.appId }
        assertTrue(apps.containsAll(listOf("app-lingo", "app-phude", "app-doctruyen")))
        assertTrue(state.snapshot.games.any { it.gameId == "game-kiemhiep" })
        // The verified snapshot is kept and served next time.
        assertTrue((CatalogRepository.getInstance(Backend.context).loadCatalog() as CatalogLoadState.Ready).servedFromCache)
    }

    @Test
    fun aSignatureThatDoesNotVerifyIsRefused() = runBlocking {
        // The key the app trusts is not the one the server signs with.
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Wraps the DER encoding of the other key in PEM armour, using MIME base64 lines.
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(other.public.encoded) + "\n-----END PUBLIC KEY-----\n"
        // Puts this key in the catalog cache, where the repository reads the key it verifies with,
        // so the server's real signature no longer matches.
        CatalogCache(Backend.context).savePublicKey(pem)

        val state = CatalogRepository.getInstance(Backend.context).loadCatalog(force = true)
        assertEquals(CatalogApiError.SIGNATURE_INVALID, (state as CatalogLoadState.Failed).error)
        // The failure is published on the repository's state flow as well as returned.
        assertEquals(state, CatalogRepository.getInstance(Backend.context).state.value)
    }

    @Test
    fun aRestartReadsTheSavedSnapshotBackAndChecksItsSignatureAgain() = runBlocking {
        CatalogRepository.setInstance(null)
        val snap = (CatalogRepository.getInstance(Backend.context).loadCatalog(force = true) as CatalogLoadState.Ready).snapshot
        // Marks every game as featured so the round trip of a changed field is visible.
        val featured = snap.copy(games = snap.games.map { it.copy(featured = true) })
        CatalogCache(Backend.context).saveSnapshot(featured)
        // Reads the cache straight back to compare fields after the save.
        val reloaded = CatalogCache(Backend.context).loadLatest()!!
        assertEquals(featured.apps.map { it.description }, reloaded.apps.map { it.description })
        assertTrue(reloaded.games.all { it.featured })
        assertEquals(featured.games.map { it.hasReview }, reloaded.games.map { it.hasReview })

        // The saved snapshot no longer matches its signature: the next start refuses it.
        CatalogCache(Backend.context).saveSnapshot(snap.copy(canonicalPayload = snap.canonicalPayload + " "))
        CatalogRepository.setInstance(null)
        val restarted = CatalogRepository.getInstance(Backend.context)
        // A plain load on the fresh instance reads the saved snapshot and checks it again, failing
        // with SIGNATURE_INVALID.
        val state = restarted.loadCatalog()
        assertEquals(CatalogApiError.SIGNATURE_INVALID, (state as CatalogLoadState.Failed).error)
        assertEquals(state, restarted.state.value)
    }
}
