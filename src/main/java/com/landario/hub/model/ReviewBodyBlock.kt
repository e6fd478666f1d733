/*
 * The closed set of block kinds a review body can hold; a `when` over ReviewBodyBlock must handle
 * each subclass, and each carries only what its own kind needs.
 */
package com.landario.hub.model

sealed class ReviewBodyBlock {

    data class Paragraph(
        val text: String
    ) : ReviewBodyBlock()

    /**
     * Headings built by ReviewBodyMapper always have a level between 1 and 3.
     */
    data class Heading(
        val level: Int,
        val text: String
    ) : ReviewBodyBlock()

    data class BulletList(
        val ordered: Boolean,
        val items: List<String>
    ) : ReviewBodyBlock()

    data class Quote(
        val text: String,
        val attribution: String?
    ) : ReviewBodyBlock()

    data class Code(
        val language: String?,
        val code: String
    ) : ReviewBodyBlock()

    data class Image(
        val url: String,
        val caption: String?,
        val alt: String
    ) : ReviewBodyBlock()

}
