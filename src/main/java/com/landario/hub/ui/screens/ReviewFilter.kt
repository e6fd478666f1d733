package com.landario.hub.ui.screens

/** Review-screen filter mode. */
enum class ReviewFilter { ALL, REVIEW, TRANSLATED }
