package com.landario.hub.data.repository

/**
 * Sealed class for game module operation results.
 */
sealed class GameModuleResult<T> {
    /**
     * Successful operation with data.
     */
    data class Success<T>(val data: T, val fromCache: Boolean) : GameModuleResult<T>()

    /**
     * Operation failed with a specific reason.
     */
    data class Failure<T>(val failure: GameModuleFailure) : GameModuleResult<T>()
}
