/*
 * Builds the app's top-level Compose shell: a themed Scaffold whose content is the route table
 * hosted on one remembered NavController, with a bottom bar for the main tabs. The Scaffold's
 * bottom-bar slot and BottomNavigationBar both observe that controller's current back-stack entry,
 * so the bar's visibility and the selected tab recompose whenever navigation changes. Tab clicks
 * navigate by route string and pop back to the graph's start destination, saving and restoring
 * state so each tab keeps its own stack.
 */
package com.landario.hub.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import com.landario.hub.theme.LandaRioHubTheme

/**
 * The order of this list sets the left-to-right order of items in the bottom bar.
 */
val mainTabs = listOf(
    Screen.Discover,
    Screen.Installed,
    Screen.GamesReviews,
    Screen.Community,
    Screen.Profile
)

/**
 * For example, "discover" is in this list but "app_detail/{appId}" is not, so detail screens hide
 * the bottom bar.
 */
internal val mainTabRoutes = mainTabs.map { it.route }

@Composable
fun LandaRioHubApp() {
    LandaRioHubTheme {
        // The same controller feeds both the bar and the host; with separate controllers the bar
        // would not see navigation done by the host.
        val navController = rememberNavController()
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                val navBackStackEntry by navController.currentBackStackEntryAsState()
                val currentDestination = navBackStackEntry?.destination
                // The bottom bar is only shown on the main tab destinations
                val showBottomBar = currentDestination?.hierarchy?.any { dest ->
                    dest.route in mainTabRoutes
                } == true

                if (showBottomBar) {
                    BottomNavigationBar(navController = navController)
                }
            }
        ) { innerPadding: PaddingValues ->
            LandaRioHubNavHost(
                navController = navController,
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
}

/** The app's one route table (navGraphContent) on the app's NavController. */
@Composable
fun LandaRioHubNavHost(navController: NavHostController, modifier: Modifier = Modifier) {
    NavGraphRoutes.navGraphContent(navController, modifier)
}

@Composable
fun BottomNavigationBar(navController: NavHostController) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        // Reading the back-stack entry as state makes the bar recompose on every navigation, so
        // `selected` follows the current route.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination

        mainTabs.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
            // Keyed on controller and screen, so the click lambda is reused across recompositions
            // instead of being rebuilt each time.
            val onClick = remember(navController, screen) {
                {
                    navController.navigate(screen.route) {
                        // Popping to the start destination keeps the back stack from growing with
                        // each tab switch, and saveState keeps the popped tab's stack for later.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // Reselecting the current tab does not push a duplicate copy, and
                        // restoreState brings back the target tab's saved stack.
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = {
                    Text(
                        text = screen.icon,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                label = {
                    Text(
                        text = screen.label,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    )
                }
            )
        }
    }
}
