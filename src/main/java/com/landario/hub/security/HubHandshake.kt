/*
 * Issues bootstrap tickets signed with an HMAC key that this instance holds only in memory, then
 * checks a child's reply against them. createBootstrapTicket builds the ticket and signs its
 * serialized payload. verifyChildResponse serializes the same ticket again and runs four checks in
 * order: expiry, ticket HMAC, APK certificate and child signature. It returns the first failure it
 * meets, or Success if all pass. Because hubSecret is created per instance, a ticket verifies only
 * on the HubHandshake that issued it.
 */
package com.landario.hub.security

import android.content.Context
import com.landario.hub.data.local.SessionStorage
import com.landario.hub.data.security.ApkSignatureVerifier
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HubHandshake — tạo BootstrapTicket ký HMAC và xác thực phản hồi từ child.
 *
 * TICKET_TTL_MS = 5 phút.
 */
class HubHandshake(
    private val context: Context,
    private val sessionStorage: SessionStorage,
) {

    companion object {
        /**
         * Each ticket also gets ttlSeconds = 300, so the two values have to be changed together to
         * stay in step.
         */
        const val TICKET_TTL_MS = 300_000L // 5 phút
    }

    // HMAC secret (tiền tố kèm 32 byte ngẫu nhiên), sinh một lần khi khởi tạo.
    private val hubSecret: ByteArray = generateHubSecret()

    /**
     * Tạo BootstrapTicket — gọi trên Hub side.
     * @param sessionToken token phiên Hub
     */
    suspend fun createBootstrapTicket(
        accountId: String,
        sessionId: String,
        childPackageName: String,
        childCertSha256: String,
        sessionToken: String,
    ): BootstrapTicket = withContext(Dispatchers.Default) {
        // One timestamp feeds both issuedAt and expiresAt, so expiresAt minus issuedAt is exactly
        // TICKET_TTL_MS; for example, now = 1000 gives expiresAt = 301000.
        val now = System.currentTimeMillis()
        val ticket = BootstrapTicket(
            ticketId = UUID.randomUUID().toString(),
            accountId = accountId,
            runtimeSessionId = sessionId,
            ttlSeconds = 300L,
            issuedAt = now,
            sessionToken = sessionToken,
            childPackageName = childPackageName,
            childCertSha256 = childCertSha256,
            expiresAt = now + TICKET_TTL_MS,
            nonce = UUID.randomUUID().toString(),
        )
        // Ký HMAC-SHA256 qua payload của ticket
        val payload = ticket.serializeForSigning()
        val sig = TrustCertificate.signHmac(payload, hubSecret)
        // copy returns a new ticket carrying the signature, and this signed ticket is the one the
        // caller must pass back to verifyChildResponse.
        ticket.copy(signature = sig)
    }

    /**
     * Xác thực ticket và chứng chỉ APK child.
     */
    suspend fun verifyChildResponse(
        ticket: BootstrapTicket,
        childCertSha256: String,
        childSignature: String?, // null → không khớp chữ ký
        apkPath: String,
    ): HandshakeResult = withContext(Dispatchers.IO) {
        // 1. Kiểm tra ticket hết hạn
        if (ticket.isExpired()) {
            return@withContext HandshakeResult.Failure(HandshakeFailure.TICKET_EXPIRED)
        }

        // 2. Kiểm tra chữ ký ticket (Hub tự ký)
        val payload = ticket.serializeForSigning()
        // This runs before the APK lookup, so an altered ticket is rejected before the file at
        // apkPath is read.
        if (!TrustCertificate.verifyHmac(payload, hubSecret, ticket.signature)) {
            return@withContext HandshakeResult.Failure(HandshakeFailure.SIGNATURE_MISMATCH)
        }

        // 3. Kiểm cert APK child
        val sigVerify = ApkSignatureVerifier.verifyApkSignature(context, apkPath, childCertSha256)
        if (!sigVerify.isValid) {
            return@withContext HandshakeResult.Failure(HandshakeFailure.CERT_MISMATCH)
        }

        // 4. Xác thực chữ ký child: HMAC(payload + childCertSha256)
        val expectedChildSig = TrustCertificate.signHmac(
            payload + childCertSha256.toByteArray(),
            hubSecret,
        )

        // signHmac yields lowercase hex, so the child value is lowercased before the constant-time
        // byte comparison; a null value makes isEqual return false.
        if (!MessageDigest.isEqual(expectedChildSig.toByteArray(), childSignature?.lowercase()?.toByteArray())) {
            return@withContext HandshakeResult.Failure(HandshakeFailure.SIGNATURE_MISMATCH)
        }

        HandshakeResult.Success
    }

    /**
     * Sinh HMAC secret: tiền tố cố định kèm hashCode của SessionStorage,
     * theo sau là đủ 32 byte ngẫu nhiên.
     */
    private fun generateHubSecret(): ByteArray {
        // The array is the salt length plus 32 bytes, so the random fill below always runs and the
        // last 32 bytes always come from generateSecret.
        val salt = ("hub-secret-v7.1.1-" + sessionStorage.hashCode()).toByteArray(Charsets.UTF_8)
        val secret = ByteArray(salt.size + 32)
        System.arraycopy(salt, 0, secret, 0, minOf(salt.size, secret.size))
        if (salt.size < secret.size) {
            TrustCertificate.generateSecret().also { rnd ->
                System.arraycopy(rnd, 0, secret, salt.size, secret.size - salt.size)
            }
        }
        return secret
    }
}
