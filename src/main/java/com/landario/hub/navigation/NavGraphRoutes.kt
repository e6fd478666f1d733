/*
 * Builds the hub's navigation graph and the effects that steer it from auth state. On first
 * composition the AuthViewModel bootstrap runs once. Its result is copied into a remembered value,
 * and an effect on that value opens Discover with a cleared back stack when a session is online or
 * saved offline. Another effect, keyed on the current route and AuthState.isAuthenticated, sends a
 * signed-out user on a guarded route back to Welcome. The NavHost starts at Welcome and wires each
 * screen's callbacks to navigate calls.
 */
package com.landario.hub.navigation

import android.app.Application
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.landario.hub.R
import com.landario.hub.auth.AuthBootstrapState
import com.landario.hub.auth.AuthState
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.ReviewDetailResponse
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.model.ReviewStatus
import com.landario.hub.ui.components.ErrorState
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.components.UserRole
import com.landario.hub.ui.screens.AppDetailScreen
import com.landario.hub.ui.screens.CommunityScreen
import com.landario.hub.ui.screens.DiscoverScreen
import com.landario.hub.ui.screens.DownloadDemoScreen
import com.landario.hub.ui.screens.ResetRequestScreen
import com.landario.hub.ui.screens.GameDetailScreen
import com.landario.hub.ui.screens.GamesReviewsScreen
import com.landario.hub.ui.screens.InstalledScreen
import com.landario.hub.ui.screens.LoginScreen
import com.landario.hub.ui.screens.MyProfileScreen
import com.landario.hub.ui.screens.RegisterScreen
import com.landario.hub.ui.screens.ResetConfirmScreen
import com.landario.hub.ui.screens.ReviewDetailScreen
import com.landario.hub.ui.screens.ReviewPublisherScreen
import com.landario.hub.ui.screens.VerifyEmailScreen
import com.landario.hub.ui.screens.WelcomeScreen
import com.landario.hub.ui.viewmodel.AuthViewModel
import com.landario.hub.ui.viewmodel.SessionStorageHolder
import java.net.URLDecoder

/**
 * Holds the graph as composable lambda values: navGraphContent takes the host controller and
 * modifier, and communityContent is the Community destination's content.
 */
@Suppress("ktlint:standard:property-naming")
internal object NavGraphRoutes {
    /**
     * Remembered values last as long as this composition, and each LaunchedEffect relaunches only
     * when its keys change.
     */
    val navGraphContent: @Composable (NavHostController, Modifier) -> Unit = { navController, modifier ->
        val authViewModel: AuthViewModel = viewModel()

        // Lưu bootstrap state để biết có phải OfflineSaved không
        var storedBootstrapState by remember { mutableStateOf<AuthBootstrapState?>(null) }

        // Thực hiện bootstrap token khi app khởi động
        var isBootstrapped by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // The remembered flag keeps bootstrap from starting again while the composition is
            // alive; it is set only after bootstrap() returns.
            if (!isBootstrapped) {
                authViewModel.bootstrap()
                isBootstrapped = true
            }
        }

        // Theo dõi bootstrap state để điều hướng
        val authState by authViewModel.state.collectAsState()
        val bootstrapState = authState.bootstrap

        // Lưu bootstrapState vào local variable
        LaunchedEffect(bootstrapState) {
            // Copies the state's bootstrap value into the remembered variable. That change
            // relaunches the redirect effect below, which runs after the NavHost exists.
            storedBootstrapState = authViewModel.state.value.bootstrap
        }

        val isAuthenticated = AuthState.isAuthenticated

        // The current route, for the auth guard below
        val navBackStackMain by navController.currentBackStackEntryAsState()
        val currentDestinationMain = navBackStackMain?.destination
        val currentRouteMain = currentDestinationMain?.route

        // Handle navigation based on auth state
        LaunchedEffect(currentRouteMain, isAuthenticated) {
            // destination.route is the registered pattern, not the filled-in path, so comparing it
            // with Screen.AppDetail.route and the other routes matches any id. The auth, reset and
            // register routes are not listed, so they stay reachable while signed out.
            val requiresAuth = mainTabRoutes + listOf(
                Screen.AppDetail.route,
                Screen.GameDetail.route,
                Screen.ReviewDetail.route,
                Screen.DownloadDemo.route
            )

            // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to the
            // guarded screen. A null route before the first destination is in no list and causes
            // no redirect.
            if (!isAuthenticated && currentRouteMain in requiresAuth) {
                navController.navigate(Screen.Welcome.route) {
                    popUpTo(0) { inclusive = true }
                }
            }
        }

        // Navigate based on bootstrap result - AFTER NavHost is set up
        LaunchedEffect(storedBootstrapState) {
            // Null before bootstrap reports, and any other state, leave the user on the Welcome
            // start destination.
            when (storedBootstrapState) {
                AuthBootstrapState.OnlineAuthenticated -> {
                    // Token valid -> go to Discover
                    navController.navigate(Screen.Discover.route) {
                        // Clearing the stack drops Welcome, so Back from Discover does not return
                        // to it.
                        popUpTo(0) { inclusive = true }
                    }
                }
                // A session saved for offline use also opens Discover, exactly as an online one
                // does.
                AuthBootstrapState.OfflineSaved -> {
                    // Offline -> vẫn vào Discover
                    navController.navigate(Screen.Discover.route) {
                        popUpTo(0) { inclusive = true }
                    }
                }
                else -> {}
            }
        }

            NavHost(
                navController = navController,
                startDestination = Screen.Welcome.route,
                modifier = modifier
            ) {
                // ==================== AUTHENTICATION FLOW ====================

                composable(Screen.Welcome.route) {
                    // Start destination: both buttons push the next screen on top, so Back returns
                    // here.
                    WelcomeScreen(
                        onLoginClick = {
                            navController.navigate(Screen.Login.route)
                        },
                        onRegisterClick = {
                            navController.navigate(Screen.Register.route)
                        }
                    )
                }

                // On success, popping up to Welcome inclusive removes both Welcome and Login,
                // leaving Discover alone on the stack; forgot password pushes the reset request
                // above Login.
                composable(Screen.Login.route) {
                    LoginScreen(
                        onLoginSuccess = {
                            navController.navigate(Screen.Discover.route) {
                                popUpTo(Screen.Welcome.route) { inclusive = true }
                            }
                        },
                        onBackClick = {
                            navController.navigateUp()
                        },
                        onForgotPassword = {
                            navController.navigate(Screen.ResetRequest.route)
                        }
                    )
                }

                composable(Screen.ResetRequest.route) {
                    // The email entered here reaches the confirm screen inside its route string.
                    ResetRequestScreen(
                        onResetCodeSent = { email ->
                            navController.navigate(Screen.ResetConfirm.createRoute(email))
                        },
                        onBackClick = {
                            navController.navigateUp()
                        }
                    )
                }

                composable(
                    route = Screen.ResetConfirm.route,
                    arguments = listOf(navArgument("email") { type = NavType.StringType })
                ) { backStackEntry ->
                    val encodedEmail = backStackEntry.arguments?.getString("email") ?: ""
                    // URLDecoder reverses form encoding, so %40 becomes @ and + becomes a space; a
                    // missing argument gives an empty email.
                    val email = URLDecoder.decode(encodedEmail, "UTF-8")
                    ResetConfirmScreen(
                        email = email,
                        onResetSuccess = {
                            navController.navigate(Screen.Login.route) {
                                // After a reset the whole stack is cleared, leaving Login as the
                                // only screen.
                                popUpTo(0) { inclusive = true }
                            }
                        },
                        onBackClick = {
                            navController.navigateUp()
                        }
                    )
                }

                composable(Screen.Register.route) {
                    // Registration hands the email to verification through the route, where it is
                    // decoded the same way.
                    RegisterScreen(
                        onRegisterSuccess = { email ->
                            navController.navigate(Screen.VerifyEmail.createRoute(email))
                        },
                        onBackClick = {
                            navController.navigateUp()
                        }
                    )
                }

                composable(
                    route = Screen.VerifyEmail.route,
                    arguments = listOf(navArgument("email") { type = NavType.StringType })
                ) { backStackEntry ->
                    val encodedEmail = backStackEntry.arguments?.getString("email") ?: ""
                    val email = URLDecoder.decode(encodedEmail, "UTF-8")
                    VerifyEmailScreen(
                        email = email,
                        onVerifySuccess = {
                            navController.navigate(Screen.Login.route) {
                                // Popping up to Welcome inclusive removes Welcome, Register and
                                // VerifyEmail, so Login sits alone and Back does not reach the
                                // sign-up screens.
                                popUpTo(Screen.Welcome.route) { inclusive = true }
                            }
                        },
                        onBackClick = {
                            navController.navigateUp()
                        }
                    )
                }

                // ==================== MAIN APP ====================

                // Discover Tab
                composable(Screen.Discover.route) {
                    // The action callback opens the same AppDetail screen as a tap on the app.
                    DiscoverScreen(
                        onAppClick = { appId ->
                            navController.navigate(Screen.AppDetail.createRoute(appId))
                        },
                        onGameClick = { gameId ->
                            navController.navigate(Screen.GameDetail.createRoute(gameId))
                        },
                        onActionClick = { appId ->
                            navController.navigate(Screen.AppDetail.createRoute(appId))
                        }
                    )
                }

                // Installed Tab
                composable(Screen.Installed.route) {
                    // Same routing as Discover: apps and their actions open AppDetail, and games
                    // open GameDetail.
                    InstalledScreen(
                        onAppClick = { appId ->
                            navController.navigate(Screen.AppDetail.createRoute(appId))
                        },
                        onGameClick = { gameId ->
                            navController.navigate(Screen.GameDetail.createRoute(gameId))
                        },
                        onActionClick = { appId ->
                            navController.navigate(Screen.AppDetail.createRoute(appId))
                        }
                    )
                }

                // Games & Reviews Tab
                composable(Screen.GamesReviews.route) {
                    GamesReviewsScreen(
                        onReviewClick = { reviewId ->
                            navController.navigate(Screen.ReviewDetail.createRoute(reviewId))
                        }
                    )
                }

                // Community Tab
                composable(Screen.Community.route, content = communityContent)

                // My Profile Tab
                composable(Screen.Profile.route) {
                    MyProfileScreen(
                        onNavigateToInstalled = {
                            navController.navigate(Screen.Installed.route) {
                                // Pops to the graph's start destination and saves the popped
                                // screens' state, as when switching tabs.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // launchSingleTop keeps a second Installed copy from being stacked
                                // when one is already on top.
                                launchSingleTop = true
                            }
                        },
                        onDownloadDemoClick = { navController.navigate(Screen.DownloadDemo.route) },
                        onLoggedOut = {
                            navController.navigate(Screen.Welcome.route) {
                                // Logging out clears the whole stack, so no signed-in screen
                                // remains behind Welcome.
                                popUpTo(0) { inclusive = true }
                            }
                        }
                    )
                }

                // Detail Screens
                composable(Screen.AppDetail.route) { backStackEntry ->
                    val appId = backStackEntry.arguments?.getString("appId") ?: ""
                    // A missing appId reaches the screen as an empty string; GameDetail and
                    // ReviewDetail below do the same with their ids.
                    AppDetailScreen(
                        appId = appId,
                        onBackClick = { navController.navigateUp() }
                    )
                }

                composable(Screen.GameDetail.route) { backStackEntry ->
                    val gameId = backStackEntry.arguments?.getString("gameId") ?: ""
                    GameDetailScreen(
                        gameId = gameId,
                        onBackClick = { navController.navigateUp() },
                        onReviewClick = { reviewId ->
                            navController.navigate(Screen.ReviewDetail.createRoute(reviewId))
                        }
                    )
                }

                composable(Screen.ReviewDetail.route) { backStackEntry ->
                    val reviewId = backStackEntry.arguments?.getString("reviewId") ?: ""
                    // Publisher actions use the literal review-publisher route declared next, with
                    // the id appended.
                    ReviewDetailScreen(
                        reviewId = reviewId,
                        onBackClick = { navController.navigateUp() },
                        onGameClick = { gameId ->
                            navController.navigate(Screen.GameDetail.createRoute(gameId))
                        },
                        onPublisherActionsClick = {
                            navController.navigate("review-publisher/$reviewId")
                        }
                    )
                }

                // Review Publisher
                composable("review-publisher/{reviewId}") { backStackEntry ->
                    val reviewId = backStackEntry.arguments?.getString("reviewId")
                    // Without an id this destination draws nothing.
                    if (reviewId != null) {
                        // The review's own state, and this account's role as its flags give it.
                        val application = LocalContext.current.applicationContext as Application
                        // produceState starts at null, which shows LoadingState. It then fetches
                        // the private detail once per reviewId, through a repository built for
                        // this call from the application context and its session storage.
                        val detail by produceState<ReviewResult<ReviewDetailResponse>?>(null, reviewId) {
                            value = ReviewRepository(application, ApiClient.reviewApi,
                                SessionStorageHolder.sessionStorageFor(application)).getPrivateDetail(reviewId)
                        }
                        // A failure shows its name under a fixed message; a success opens the
                        // publisher screen with the review's state and a role.
                        when (val d = detail) {
                            null -> LoadingState()
                            is ReviewResult.Failure ->
                                ErrorState(stringResource(R.string.label_load_review_error), d.failure.name)
                            is ReviewResult.Success -> ReviewPublisherScreen(
                                reviewId = reviewId,
                                reviewStatus = ReviewStatus.valueOf(d.data.state),
                                userRole = when {
                                    // canPublish is checked first, so a review with both flags
                                    // gives MODERATOR; canEdit alone gives OWNER, and neither
                                    // gives READER.
                                    d.data.canPublish -> UserRole.MODERATOR
                                    d.data.canEdit -> UserRole.OWNER
                                    else -> UserRole.READER
                                },
                                onBackClick = { navController.popBackStack() },
                                onPublishSuccess = { navController.popBackStack() }
                            )
                        }
                    }
                }

                // Other Detail Screens
                composable(Screen.DownloadDemo.route) {
                    // The back callback pops this screen, and its route is in the signed-in guard
                    // list above.
                    DownloadDemoScreen(
                        onBackClick = { navController.navigateUp() }
                    )
                }
            }
    }

    // Content of the Community tab destination
    val communityContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        CommunityScreen()
    }
}
