/*
 * Verifies SHA256withRSA signatures over a UTF-8 string payload against one fixed public key.
 * verify returns false instead of throwing for blank input, bad Base64 or any verification error,
 * so callers only ever see a boolean. The companion parsePem turns a PEM-wrapped X.509 RSA public
 * key into a PublicKey, or into null when that fails. A non-null result can then be used to build
 * a verifier.
 */
package com.landario.hub.data.security

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class SignatureVerifier(private val publicKey: PublicKey) {

    fun verify(canonicalPayload: String, base64Signature: String): Boolean {
        // Blank input is rejected before any decoding, so an empty payload or signature never
        // reaches the crypto calls.
        if (canonicalPayload.isBlank() || base64Signature.isBlank()) return false
        return try {
            // A signature string that fails to decode throws here and ends up as false in the
            // catch.
            val sigBytes = Base64.decode(base64Signature, Base64.DEFAULT)
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            sig.update(canonicalPayload.toByteArray(Charsets.UTF_8))
            sig.verify(sigBytes)
        } catch (_: Exception) {
            false
        }
    }

    enum class Source { EMBEDDED, BOOTSTRAPPED }

    companion object {
        fun parsePem(pem: String): PublicKey? {
            // Removes the BEGIN and END markers and all whitespace, including line breaks, so the
            // remaining text is plain Base64 of the DER key.
            val stripped = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s+"), "")
            if (stripped.isBlank()) return null
            return try {
                val derBytes = Base64.decode(stripped, Base64.DEFAULT)
                val keySpec = X509EncodedKeySpec(derBytes)
                val keyFactory = KeyFactory.getInstance("RSA")
                keyFactory.generatePublic(keySpec)
            } catch (_: Exception) {
                null
            }
        }
    }
}
