/*
 * Computes HMAC-SHA256 tags as lowercase hex strings, checks them by computing the tag again, and
 * produces random 32-byte keys.
 */
package com.landario.hub.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TrustCertificate — ký và xác thực qua HMAC-SHA256.
 */
object TrustCertificate {

    private const val ALG = "HmacSHA256"

    fun signHmac(payload: ByteArray, secret: ByteArray): String {
        val mac = Mac.getInstance(ALG)
        val keySpec = SecretKeySpec(secret, ALG)
        mac.init(keySpec)
        val sig = mac.doFinal(payload)
        // A 32-byte MAC becomes 64 hex characters here.
        return sig.joinToString("") { "%02x".format(it) }
    }

    fun verifyHmac(payload: ByteArray, secret: ByteArray, expectedHex: String): Boolean {
        // Verification recomputes the tag and lowercases expectedHex first, so an uppercase tag
        // still matches.
        val actual = signHmac(payload, secret)
        // So sánh hex không phân biệt hoa/thường, trong thời gian không đổi
        return MessageDigest.isEqual(actual.toByteArray(), expectedHex.lowercase().toByteArray())
    }

    // Sinh secret 32 bytes ngẫu nhiên bằng SecureRandom.
    fun generateSecret(): ByteArray {
        val secret = ByteArray(32)
        // Each call creates a new SecureRandom, and the 32 bytes it returns are what HubHandshake
        // appends after its salt.
        SecureRandom().nextBytes(secret)
        return secret
    }
}
