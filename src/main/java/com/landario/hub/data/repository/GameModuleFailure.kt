/*
 * Failure kinds for game-module operations, with UNKNOWN covering any other case.
 */
package com.landario.hub.data.repository

enum class GameModuleFailure { NOT_FOUND, NETWORK_UNAVAILABLE, NO_AUTH, UNKNOWN }
