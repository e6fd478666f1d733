/*
 * Tests the account screens by typing into and pressing their Compose nodes while they talk to the
 * StubBackend, which connect() prepares before each test. Fields and buttons are found by their
 * label text, and results are awaited by polling with the main looper idled. Outcomes are checked
 * in three places: the screens' callbacks, the accounts and codes the server recorded, and the
 * session SecureSessionStorage keeps. The last test shows that changing the server address in the
 * Welcome screen's settings dialog rebuilds clients already created against the old address.
 */
package com.landario.hub.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.landario.hub.HubApplication
import com.landario.hub.R
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.HubRuntimeConfig
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.repository.AuthResult
import com.landario.hub.testing.Backend
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.screens.LoginScreen
import com.landario.hub.ui.screens.RegisterScreen
import com.landario.hub.ui.screens.ResetConfirmScreen
import com.landario.hub.ui.screens.ResetRequestScreen
import com.landario.hub.ui.screens.VerifyEmailScreen
import com.landario.hub.ui.screens.WelcomeScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account screens, typed into and pressed, through AuthViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val auth get() = HubApplication.get().authRepository
    /**
     * A new address for each test instance, so accounts never clash with earlier tests on the
     * shared server.
     */
    private val email = Backend.newEmail()

    @Before
    fun connect() {
        Backend.connect()
    }

    private fun str(id: Int) = Backend.context.getString(id)
    /**
     * A text field is found by the label string it carries, and its whole text is replaced, not
     * appended to.
     */
    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(str(label))).performScrollTo().performTextReplacement(text)
    /**
     * Scrolls first, since the node may lie below the visible part of a scrolling screen.
     */
    private fun press(label: Int) = compose.onNode(hasClickAction() and hasText(str(label))).performScrollTo().performClick()
    // waitForIdle runs the main looper, where the view model's results and the screens' effects
    // arrive.
    private fun await(done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }

    private fun logIn(password: String) {
        type(R.string.label_email, email)
        type(R.string.label_password, password)
        press(R.string.action_login)
    }

    /**
     * Reads back the session a login persisted, or null when none was stored.
     */
    private fun storedSessionEmail() = runBlocking { SecureSessionStorage(Backend.context).loadSession()?.email }

    @Test
    fun registerOpensVerifyForThatEmail() {
        var verifyFor: String? = null
        // The callback captures the email the screen hands on to verification.
        compose.setContent { LandaRioHubTheme { RegisterScreen(onRegisterSuccess = { verifyFor = it }, onBackClick = {}) } }
        type(R.string.label_email, email)
        type(R.string.label_display_name_hint, "Lan")
        type(R.string.label_password, "Secret#123")
        type(R.string.label_confirm_password, "Secret#123")
        press(R.string.action_register)

        await { verifyFor != null }
        assertEquals(email, verifyFor)
        // The server recorded a verification code for the address, which shows the registration
        // reached it.
        assertNotNull(Backend.server.lastCode(email))
    }

    @Test
    fun registerChecksItsFieldsAndShowsTheServersError() {
        Backend.server.addAccount(email, "Secret#123")
        val fresh = Backend.newEmail()
        var verifyFor: String? = null
        compose.setContent { LandaRioHubTheme { RegisterScreen(onRegisterSuccess = { verifyFor = it }, onBackClick = {}) } }
        type(R.string.label_email, fresh)
        type(R.string.label_password, "Secret#123")
        // With the confirm field still empty, the register button is disabled.
        compose.onNode(hasClickAction() and hasText(str(R.string.action_register))).assertIsNotEnabled()

        // A mismatched confirmation is refused on the screen before any request, so the server
        // never learns the fresh address.
        type(R.string.label_confirm_password, "Secret#124")
        press(R.string.action_register)
        compose.onNodeWithText(str(R.string.error_password_mismatch)).assertExists()
        assertNull(Backend.server.accountId(fresh))

        // Switching to the existing address with matching passwords reaches the server. Its
        // duplicate-email error is shown, and the success callback never runs.
        type(R.string.label_email, email)
        type(R.string.label_confirm_password, "Secret#123")
        press(R.string.action_register)
        await { compose.onAllNodes(hasText(str(R.string.error_email_exists))).fetchSemanticsNodes().isNotEmpty() }
        assertNull(verifyFor)
    }

    @Test
    fun verifyWithTheMailedCodeLeadsToLogin() {
        // Registered directly through the repository, so only the verify screen is under test.
        runBlocking { auth.register(email, "Secret#123", null) }
        var verified = false
        compose.setContent {
            LandaRioHubTheme { VerifyEmailScreen(email = email, onVerifySuccess = { verified = true }, onBackClick = {}) }
        }
        type(R.string.label_otp, Backend.server.lastCode(email)!!)
        press(R.string.action_verify)

        await { verified }
        // Login succeeding afterwards shows the code verified the account.
        assertTrue(runBlocking { auth.login(email, "Secret#123") } is AuthResult.Success)
    }

    @Test
    fun loginStoresTheSessionAndAWrongPasswordShowsItsError() {
        Backend.server.addAccount(email, "Secret#123")
        var loggedIn = false
        compose.setContent {
            LandaRioHubTheme { LoginScreen(onLoginSuccess = { loggedIn = true }, onBackClick = {}, onForgotPassword = {}) }
        }
        logIn("Wrong#123")
        // A wrong password shows the credentials error and stores no session.
        await { compose.onAllNodes(hasText(str(R.string.error_invalid_credentials))).fetchSemanticsNodes().isNotEmpty() }
        assertNull(storedSessionEmail())

        logIn("Secret#123")
        await { loggedIn }
        assertEquals(email, storedSessionEmail())
    }

    @Test
    fun forgotPasswordSetsANewPasswordToLogInWith() {
        Backend.server.addAccount(email, "Old#Pass1")
        // The screen is observable state, so changing it recomposes into the next screen. resetFor
        // is a plain variable, read only when the confirm screen is composed after it is set.
        var screen by mutableStateOf("login")
        var resetFor = ""
        var loggedIn = false
        compose.setContent {
            LandaRioHubTheme {
                when (screen) {
                    "login" -> LoginScreen({ loggedIn = true }, {}, onForgotPassword = { screen = "request" })
                    "request" -> ResetRequestScreen(onResetCodeSent = { resetFor = it; screen = "confirm" }, onBackClick = {})
                    else -> ResetConfirmScreen(resetFor, onResetSuccess = { screen = "login" }, onBackClick = {})
                }
            }
        }
        press(R.string.screen_login_forgot_password)
        type(R.string.label_email, email)
        press(R.string.action_continue)
        // The request screen's callback switches screens once the server accepts the address.
        await { screen == "confirm" }
        assertEquals(email, resetFor)

        type(R.string.label_otp, Backend.server.lastCode(email)!!)
        type(R.string.label_new_password, "New#Pass2")
        press(R.string.action_confirm)
        await { screen == "login" }

        logIn("New#Pass2")
        await { loggedIn }
        assertEquals(email, storedSessionEmail())
        // The old password no longer works.
        assertTrue(runBlocking { auth.login(email, "Old#Pass1") } is AuthResult.Failure)
    }

    @Test
    fun serverSetFromWelcomeIsWhatEveryClientUses() {
        Backend.server.addAccount(email, "Secret#123")
        // Keeps the URL connect() saved, then saves a different local URL on port 9 and rebuilds
        // the clients from it.
        val standIn = HubRuntimeConfig.getBaseUrl(Backend.context)
        val wrong = "http://127.0.0.1:9/"
        HubRuntimeConfig.setBaseUrl(Backend.context, wrong)
        ApiClient.rebuildClients()
        // Built against the wrong URL, as an app started with it has them.
        ApiClient.authApi
        ApiClient.reviewApi
        var onLogin by mutableStateOf(false)
        var loggedIn = false
        compose.setContent {
            LandaRioHubTheme {
                if (onLogin) LoginScreen({ loggedIn = true }, {}, {}) else WelcomeScreen({ onLogin = true }, {})
            }
        }
        // Opens the settings dialog from the Welcome screen.
        compose.onNodeWithText(str(R.string.screen_settings_title)).performClick()
        // The URL in use is the saved one, not the built-in default.
        compose.onNode(hasText(wrong) and !hasSetTextAction()).assertExists()
        compose.onNodeWithText(ApiClient.DEFAULT_BASE_URL).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement(standIn)
        compose.onNodeWithText("Lưu").performClick()

        // Login must reach the server through the rebuilt clients and store the session. The
        // review client was first built against port 9, and its success shows that saving rebuilt
        // every client.
        compose.onNodeWithText(str(R.string.welcome_login_button)).performClick()
        logIn("Secret#123")
        await { loggedIn }
        assertEquals(email, storedSessionEmail())
        assertTrue(runBlocking { ApiClient.reviewApi.getPublicFeed() }.isSuccessful)
    }
}
