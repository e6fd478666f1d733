/*
 * Represents a handshake outcome: a singleton success, or a failure with its reason.
 */
package com.landario.hub.security

sealed class HandshakeResult {
  data class Failure(val failure: HandshakeFailure) : HandshakeResult()
  object Success : HandshakeResult()
}
