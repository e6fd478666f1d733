/*
 * Carries one game's module list together with separate available, hidden, withdrawn and owned
 * counts.
 */
package com.landario.hub.data.api

data class GameModulesResponse(
    val gameId: String,
    val gameTitle: String,
    val modules: List<GameModuleDto>,
    val availableCount: Int,
    val hiddenCount: Int,
    val withdrawnCount: Int,
    val ownedCount: Int
)
