/*
 * Converts API review blocks into ReviewBodyBlock values one at a time and normalizes values on
 * the way: heading levels are clamped, a blank code language becomes null, and images get alt text
 * from the caption or the asset id.
 */
package com.landario.hub.model

import com.landario.hub.data.api.ReviewBlock

object ReviewBodyMapper {

    fun fromApiBlocks(apiBlocks: List<ReviewBlock>): List<ReviewBodyBlock> {
        return apiBlocks.mapNotNull { fromApiBlock(it) }
    }

    fun fromApiBlock(apiBlock: ReviewBlock): ReviewBodyBlock {
        return when (apiBlock) {
            is ReviewBlock.Paragraph -> {
                ReviewBodyBlock.Paragraph(
                    text = apiBlock.text
                )
            }
            is ReviewBlock.Heading -> {
                // Levels outside 1..3 are clamped, so 0 becomes 1 and 5 becomes 3.
                ReviewBodyBlock.Heading(
                    level = apiBlock.level.coerceIn(1, 3),
                    text = apiBlock.text
                )
            }
            is ReviewBlock.Quote -> {
                ReviewBodyBlock.Quote(
                    text = apiBlock.text,
                    attribution = apiBlock.attribution
                )
            }
            is ReviewBlock.Code -> {
                ReviewBodyBlock.Code(
                    language = apiBlock.language.ifBlank { null },
                    code = apiBlock.code
                )
            }
            is ReviewBlock.Image -> {
                // The url holds the API asset id; with no usable caption, an id of
                // abcdef1234567890 gives the alt text "Asset abcdef123456".
                ReviewBodyBlock.Image(
                    url = apiBlock.assetId,
                    caption = apiBlock.caption,
                    // Blank or missing captions fall back to a short asset label
                    alt = (apiBlock.caption?.ifBlank { null } ?: "Asset ${apiBlock.assetId.take(12)}")
                )
            }
        }
    }
}
