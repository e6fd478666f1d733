/*
 * One review with its game, text, publish date and two states; content defaults to empty,
 * coverResId to no drawable, and status to PUBLISHED.
 */
package com.landario.hub.model

import androidx.annotation.DrawableRes

data class ReviewItem(
    val id: String,
    val gameId: String,
    val gameName: String,
    val title: String,
    val excerpt: String,
    val content: String = "",
    @DrawableRes val coverResId: Int? = null,
    val publishDate: String,
    val status: ReviewStatus = ReviewStatus.PUBLISHED,
    val translationStatus: TranslationStatus = TranslationStatus.NOT_STARTED
)
