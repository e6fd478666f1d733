/*
 * Builds signing identities for Robolectric: a Signature made from a seed's bytes, its SHA-256
 * computed by ApkSignatureVerifier, and PackageInfo objects carrying that signature. Tests use
 * them to install packages or to register archive parse results with a known key.
 * forgetFileProviderRoots empties FileProvider's static root cache by reflection, so the next URI
 * is built from the current test's directories.
 */
package com.landario.hub.download

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import com.landario.hub.data.security.ApkSignatureVerifier
import org.robolectric.Shadows.shadowOf

/** A signing certificate, its SHA-256, and package infos signed with it for Robolectric's PackageManager. */
class TestCert(seed: String) {
    val signature = Signature(seed.toByteArray())
    /**
     * Computed with the app's own helper from the signature's bytes, so different seeds give
     * different digests.
     */
    val sha256: String = ApkSignatureVerifier.sha256OfCertBytes(signature.toByteArray())

    fun packageInfo(pkg: String, versionName: String = "1.0", versionCode: Long = 1) = PackageInfo().apply {
        packageName = pkg
        this.versionName = versionName
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    }
}

/** FileProvider keeps an authority's roots for the whole process, but Robolectric gives each test new directories. */
fun forgetFileProviderRoots() =
    FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
