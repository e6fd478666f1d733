package com.landario.hub.navigation

import java.net.URLEncoder

sealed class Screen(val route: String, val label: String, val icon: String) {
    object Welcome : Screen("welcome", "Chào mừng", "🏠")
    object Register : Screen("register", "Đăng ký", "📝")
    object Login : Screen("login", "Đăng nhập", "🔐")
    object Discover : Screen("discover", "Khám phá", "🔍")
    object Installed : Screen("installed", "Đã cài", "📦")
    object GamesReviews : Screen("games_reviews", "Game & Review", "🎮")
    object Community : Screen("community", "Cộng đồng", "👥")
    object Profile : Screen("profile", "Của tôi", "👤")
    /**
     * For example, createRoute("42") gives "app_detail/42", which matches the pattern with appId =
     * "42".
     */
    object AppDetail : Screen("app_detail/{appId}", "Chi tiết ứng dụng", "📱") {
        fun createRoute(appId: String) = "app_detail/$appId"
    }
    object GameDetail : Screen("game_detail/{gameId}", "Chi tiết game", "🎮") {
        fun createRoute(gameId: String) = "game_detail/$gameId"
    }
    object ReviewDetail : Screen("review_detail/{reviewId}", "Review", "📝") {
        fun createRoute(reviewId: String) = "review_detail/$reviewId"
    }
    object VerifyEmail : Screen("verify_email/{email}", "Xác minh email", "📧") {
        /**
         * The receiving screen gets the encoded form and must decode it to recover the original
         * address.
         */
        fun createRoute(email: String) = "verify_email/${URLEncoder.encode(email, "UTF-8")}"
    }
    object DownloadDemo : Screen("download_demo", "Download Demo", "⬇")
    object ResetRequest : Screen("reset_request", "Quên mật khẩu", "🔑")
    object ResetConfirm : Screen("reset_confirm/{email}", "Đặt lại mật khẩu", "🔑") {
        fun createRoute(email: String) = "reset_confirm/${URLEncoder.encode(email, "UTF-8")}"
    }
}
