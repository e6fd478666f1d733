package com.landario.hub.ui.components

/**
 * Coarse user role.
 */
enum class UserRole { READER, OWNER, EDITOR, MODERATOR }
