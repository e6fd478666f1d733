/*
 * Shared helpers for tests that talk to a real HTTP StubBackend. The server starts lazily, once
 * per process, on a free port. connect() resets the app's static holders that keep an earlier
 * test's Application and points the API base URL at the server. signIn and grant create accounts
 * through the app's own repositories, reading email codes and setting roles directly on the
 * server, and email addresses are made unique so tests never share accounts.
 */
package com.landario.hub.testing

import android.content.Context
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.HubApplication
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.HubRuntimeConfig
import com.landario.hub.data.api.LoginResponse
import com.landario.hub.data.repository.AuditApiProvider
import com.landario.hub.data.repository.AuthResult
import com.landario.hub.data.repository.EntitlementRepository
import com.landario.hub.data.repository.InstallRepository
import com.landario.hub.ui.viewmodel.SessionStorageHolder
import kotlinx.coroutines.runBlocking
import stubs.backend.StubBackend
import java.util.concurrent.atomic.AtomicInteger

/**
 * The backend stand-in (stubs/), started once on a free port of 127.0.0.1, and the app's server
 * setting pointed at it.
 */
object Backend {
    val server: StubBackend by lazy { StubBackend() }
    /**
     * Read on the first connect(). Starting on port 0 picks a free port, and later tests reuse the
     * same server and port.
     */
    private val port: Int by lazy { server.start(0) }
    private val accounts = AtomicInteger()

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Points the app's server setting at the stand-in, as the Welcome screen's dialog does. */
    fun connect(): StubBackend {
        // The default view-model factory keeps, in a static, the first Application it was given;
        // under Robolectric every test has an application of its own.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The app's singletons keep the Application they were built with: rebuildClients() below
        // drops those that hold a client, these hold only storage.
        AuditApiProvider.setStorageForTest(null)
        InstallRepository.resetInstance()
        SessionStorageHolder.reset()
        HubRuntimeConfig.setBaseUrl(context, "http://127.0.0.1:$port/")
        // Rebuilding after the URL is saved makes every client use the server.
        ApiClient.rebuildClients()
        return server
    }

    /**
     * The counter and the nanosecond clock together keep addresses unique within a run and across
     * runs.
     */
    fun newEmail(): String = "user${accounts.incrementAndGet()}.${System.nanoTime()}@landario.test"

    /** Registers, verifies and logs in a new account through the app's AuthRepository. */
    fun signIn(email: String = newEmail(), password: String = "Secret#123"): LoginResponse = runBlocking {
        val auth = HubApplication.get().authRepository
        auth.register(email, password, "Người thử")
        // Uses the code the server recorded for this address; a failed login makes the cast below
        // throw.
        auth.verifyEmail(email, server.lastCode(email)!!)
        (auth.login(email, password) as AuthResult.Success).data
    }

    /** The test's own operator grants [type] to [email]'s account through the app's repository, then signs [email] back in. */
    fun grant(email: String, type: String, moduleId: String? = null, expiresAt: String? = null) {
        // A fresh account is given the OPERATOR role on the server so that it may grant.
        val operator = newEmail().also { signIn(it); server.setRole(it, "OPERATOR") }
        val granted = runBlocking {
            EntitlementRepository.getInstance(context).grant(server.accountId(email), type, moduleId, "test", expiresAt, actor = operator)
        }
        // Throws if the call failed or the server did not grant.
        check(granted.getOrThrow().granted)
        signIn(email)
    }
}
