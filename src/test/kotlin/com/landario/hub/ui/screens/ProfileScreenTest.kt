/*
 * Renders ProfileScreen on its own and checks that its texts come from the app's R strings. It
 * then scrolls the scrollable node until the logout entry is reached and clicks it. The test
 * expects the logout callback to fire exactly once.
 */
package com.landario.hub.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.landario.hub.R
import com.landario.hub.theme.LandaRioHubTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build links the app's resources: a screen renders its strings through the app's R. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun rendersStringsFromTheAppsResourcesAndLogsOut() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var loggedOut = 0
        compose.setContent { LandaRioHubTheme { ProfileScreen(onLogoutClick = { loggedOut++ }) } }

        compose.onNodeWithText(context.getString(R.string.profile_vpn_title)).assertExists()
        val logout = context.getString(R.string.profile_logout)
        // The logout entry may lie beyond the visible area, so it is scrolled into view before the
        // click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(logout))
        compose.onNodeWithText(logout).performClick()
        assertEquals(1, loggedOut)
    }
}
