package com.landario.hub.ui.screens

import androidx.compose.runtime.Composable

// Preview content for CommunityScreen.

internal val communityScreenPreviewLambda: @Composable () -> Unit = {
    CommunityScreen()
}
