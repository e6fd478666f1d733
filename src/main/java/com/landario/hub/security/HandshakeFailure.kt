/*
 * Enumerates the reasons carried by HandshakeResult.Failure.
 */
package com.landario.hub.security

enum class HandshakeFailure {
  TICKET_EXPIRED,
  CERT_MISMATCH,
  SIGNATURE_MISMATCH,
  ROGUE_CALLER,
  UNKNOWN,
}
