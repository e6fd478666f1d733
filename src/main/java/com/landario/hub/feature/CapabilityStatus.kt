/*
 * Outcomes CapabilityResolver returns; INCOMPATIBLE means known prefix, unsupported version.
 */
package com.landario.hub.feature

enum class CapabilityStatus { SUPPORTED, UNSUPPORTED, INCOMPATIBLE }
