package com.landario.hub.data.api

/** Reference to a game module by game and optional edition. */
data class GameModuleRef(
    val gameId: String,
    val edition: String? = null
)
