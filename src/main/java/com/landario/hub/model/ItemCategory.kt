/*
 * Two kinds of catalog entry; AppItem stores one as its category.
 */
package com.landario.hub.model

enum class ItemCategory {
    APPLICATION,
    GAME
}
