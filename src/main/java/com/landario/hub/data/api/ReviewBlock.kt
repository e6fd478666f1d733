/*
 * Models review content as a closed set of block kinds: paragraphs, headings, code, quotes and
 * images, each with its own fields.
 */
package com.landario.hub.data.api

sealed class ReviewBlock {
    data class Paragraph(val text: String) : ReviewBlock()
    data class Heading(val level: Int, val text: String) : ReviewBlock()
    data class Code(val language: String, val code: String) : ReviewBlock()
    data class Quote(val text: String, val attribution: String? = null) : ReviewBlock()
    data class Image(val assetId: String, val caption: String? = null) : ReviewBlock()
}
