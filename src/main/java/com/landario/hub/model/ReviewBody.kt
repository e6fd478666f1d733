/*
 * A review's body as an ordered list of typed blocks, empty by default.
 */
package com.landario.hub.model

data class ReviewBody(
    val blocks: List<ReviewBodyBlock> = emptyList()
)
