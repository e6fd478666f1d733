/*
 * Models a one-time HMAC-SHA256-signed ticket. Signing and verifying both MAC the same "|"-joined
 * field string, so any field change after signing makes verification fail. sign returns a copy
 * carrying the lowercase hex MAC, and verify checks expiry before the signature. consume adds a
 * one-use rule through a set of ids shared by every instance.
 */
package com.landario.hub.security

import java.security.MessageDigest
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Unless given, expiresAt comes from issuedAt plus ttlSeconds in milliseconds: issuedAt 1000 with
 * ttl 60 gives 61000.
 */
data class BootstrapTicket(
  val ticketId: String,
  val accountId: String,
  val runtimeSessionId: String,
  val ttlSeconds: Long,
  val issuedAt: Long,
  val sessionToken: String = "",
  val childPackageName: String = "",
  val childCertSha256: String? = null,
  val expiresAt: Long = issuedAt + ttlSeconds * 1000L,
  val nonce: String = "",
  val signature: String = "",
) {
  sealed class VerifyResult {
    object Valid : VerifyResult()
    object Expired : VerifyResult()
    object InvalidSignature : VerifyResult()
  }

  fun serializeForSigning(): ByteArray {
    val parts = listOf(
      ticketId, accountId, runtimeSessionId, sessionToken, childPackageName,
      childCertSha256 ?: "", issuedAt.toString(), expiresAt.toString(), nonce,
    )
    return parts.joinToString("|").toByteArray(Charsets.UTF_8)
  }

  /**
   * The comparison is strict, so a ticket is still unexpired at exactly expiresAt.
   */
  fun isExpired(now: Long = System.currentTimeMillis()): Boolean = now > expiresAt

  fun sign(secret: ByteArray): BootstrapTicket {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret, "HmacSHA256"))
    val raw = mac.doFinal(serializeForSigning())
    // Each byte becomes two lowercase hex digits, so the 32-byte MAC yields 64 characters.
    val sig = raw.joinToString("") { "%02x".format(it) }
    return copy(signature = sig)
  }

  fun verify(secret: ByteArray, currentTimeMs: Long): VerifyResult {
    if (isExpired(currentTimeMs)) return VerifyResult.Expired

    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret, "HmacSHA256"))
    val raw = mac.doFinal(serializeForSigning())
    val expected = raw.joinToString("") { "%02x".format(it) }
    // Compares the hex bytes without stopping at the first differing byte.
    val matches = MessageDigest.isEqual(
      expected.toByteArray(Charsets.UTF_8),
      signature.toByteArray(Charsets.UTF_8),
    )
    return if (matches) VerifyResult.Valid else VerifyResult.InvalidSignature
  }

  companion object {
    // Ids of tickets already consumed, so a ticket can be used only once.
    private val consumedTickets = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * After clearing, ids consumed earlier can be consumed again.
     */
    fun resetReplayCache() {
      consumedTickets.clear()
    }
  }

  /**
   * Checks run in order: expiry, a non-empty signature, verification against the wall clock, then
   * insertion. The add returns false for an id already present, so only the first consume of an id
   * succeeds.
   */
  fun consume(secret: ByteArray): Boolean {
    if (isExpired()) return false
    if (signature.isEmpty()) return false
    if (verify(secret, System.currentTimeMillis()) != VerifyResult.Valid) return false
    return consumedTickets.add(ticketId)
  }
}
