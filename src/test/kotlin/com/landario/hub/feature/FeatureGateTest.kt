/*
 * Tests FeatureGateEvaluator, CapabilityResolver and IncompatibilityChecker. Each evaluator gets a
 * fixed auth state and an EntitlementRepository whose cache may be seeded with a response, so
 * gates are decided from that cache alone. Authentication is checked before entitlements, VIP
 * needs an expiry that parses and lies in the future, and module ownership matches ids exactly.
 * Capability ids resolve to supported, incompatible or unsupported, and module compatibility is
 * judged against the ABIs Robolectric's Build reports.
 */
package com.landario.hub.feature

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.EntitlementsResponse
import com.landario.hub.data.api.ModuleCompatibilityDto
import com.landario.hub.data.api.ModuleEntitlementDto
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.repository.EntitlementCache
import com.landario.hub.data.repository.EntitlementRepository
import com.landario.hub.feature.FeatureGateResult.Locked
import com.landario.hub.feature.FeatureGateResult.Unlocked
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Job 6: feature gates over auth and entitlements, capability ids, and device compatibility. */
@RunWith(RobolectricTestRunner::class)
class FeatureGateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Entitlements come from the app's cache; with none cached and no session the load fails offline. */
    private fun evaluator(signedIn: Boolean, cached: EntitlementsResponse? = null): FeatureGateEvaluator {
        // Saving into EntitlementCache before the repository is built means the evaluator reads
        // these entitlements; when cached is null nothing is saved.
        val cache = EntitlementCache(context).also { c -> cached?.let(c::save) }
        val repository = EntitlementRepository(context, ApiClient.entitlementApi, SecureSessionStorage(context), cache)
        return FeatureGateEvaluator(repository, object : AuthStateProvider { override val isAuthenticated = signedIn })
    }

    @Test
    fun gatesCheckAuthFirstThenEntitlements() = runBlocking {
        val vip = FeatureGate("hd", entitlement = EntitlementRequirement.Vip)
        val pack = FeatureGate("pack", entitlement = EntitlementRequirement.ModuleOwnership("mv-pack"))
        // A free feature still needs sign-in unless requiresAuth is false. Signed in with no
        // cached entitlements, a VIP gate stays locked.
        assertEquals(Locked(Reason.NEEDS_AUTH), evaluator(false).evaluate(FeatureGate("read", entitlement = EntitlementRequirement.Free)))
        assertEquals(Unlocked, evaluator(false).evaluate(FeatureGate("read", entitlement = EntitlementRequirement.Free, requiresAuth = false)))
        assertEquals(Locked(Reason.NEEDS_VIP), evaluator(true).evaluate(vip))

        // VIP valid for one more hour, plus ownership of module mv-pack.
        val owned = EntitlementsResponse(vip = true, vipExpiresAt = Instant.now().plusSeconds(3600).toString(),
            modules = listOf(ModuleEntitlementDto("module", "mv-pack")))
        assertEquals(Unlocked, evaluator(true, owned).evaluate(vip))
        assertEquals(Unlocked, evaluator(true, owned).evaluate(pack))
        // Module ids compare case-sensitively: MV-PACK does not match the owned mv-pack.
        assertEquals(Locked(Reason.NEEDS_MODULE), evaluator(true, owned).evaluate(pack.copy(entitlement = EntitlementRequirement.ModuleOwnership("MV-PACK"))))
        // An expiry in the past, or one that cannot be parsed as an instant, counts as no VIP even
        // though the vip flag is still true.
        assertEquals(Locked(Reason.NEEDS_VIP), evaluator(true, owned.copy(vipExpiresAt = "2020-01-01T00:00:00Z")).evaluate(vip))
        assertEquals(Locked(Reason.NEEDS_VIP), evaluator(true, owned.copy(vipExpiresAt = "soon")).evaluate(vip))
    }

    @Test
    fun capabilitiesAndDeviceCompatibility() {
        // ocr_v2 resolves as SUPPORTED, ocr_v5 and the bare id module as INCOMPATIBLE, and
        // speech_v1 and a blank id as UNSUPPORTED rather than throwing.
        assertEquals(CapabilityStatus.SUPPORTED, CapabilityResolver.resolveFeature("ocr_v2"))
        assertEquals(CapabilityStatus.INCOMPATIBLE, CapabilityResolver.resolveCapability("ocr_v5"))
        assertEquals(CapabilityStatus.INCOMPATIBLE, CapabilityResolver.resolveCapability("module"))
        assertEquals(CapabilityStatus.UNSUPPORTED, CapabilityResolver.resolveCapability("speech_v1"))
        assertEquals(CapabilityStatus.UNSUPPORTED, CapabilityResolver.resolveCapability(" "))

        // Sets the device ABIs the checker reads. Missing compatibility data means compatible, and
        // ABI names match case-insensitively, so ARM64-V8A matches arm64-v8a.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        assertEquals(Incompatibility.Compatible, IncompatibilityChecker.check(null))
        assertEquals(Incompatibility.Compatible, IncompatibilityChecker.check(ModuleCompatibilityDto("14.0", 1, listOf("ARM64-V8A"))))
        // When none of the module's ABIs is supported, the message lists all of them joined by a
        // comma and a space.
        assertEquals(Incompatibility.Incompatible("CPU không hỗ trợ: x86, x86_64"),
            IncompatibilityChecker.check(ModuleCompatibilityDto("8.0", 1, listOf("x86", "x86_64"))))
    }
}
