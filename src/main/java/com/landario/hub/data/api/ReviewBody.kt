/*
 * Groups a review's content blocks, optional game module reference and asset ids.
 */
package com.landario.hub.data.api

import com.google.gson.annotations.SerializedName

data class ReviewBody(
    val blocks: List<ReviewBlock> = emptyList(),
    @SerializedName("game_module") val gameModule: GameModuleRef? = null,
    val assets: List<String> = emptyList()
)
