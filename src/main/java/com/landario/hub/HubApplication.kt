/*
 * Runs once per process before any activity starts. onCreate publishes the instance first, so
 * get() works from then on. The session storage handed to the repository is built on the
 * application context, not an activity.
 */
package com.landario.hub

import android.app.Application
import android.content.Context
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.repository.AuthRepository

/**
 * Application entry — creates the AuthRepository and initialises ApiClient.
 * The instance is reachable through [HubApplication.get].
 */
class HubApplication : Application() {

    /**
     * This is assigned only in onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException, and only this class can replace it.
     */
    lateinit var authRepository: AuthRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this

        val sessionStorage = SecureSessionStorage(this)

        // Singletons
        authRepository = AuthRepository(storage = sessionStorage)
        ApiClient.init(this)
    }

    companion object {
        @Volatile private var instance: HubApplication? = null

        /**
         * Returns the instance that onCreate stored; called before that, it throws instead of
         * returning null.
         */
        fun get(): HubApplication {
            return instance
                ?: throw IllegalStateException(
                    "HubApplication not initialized. Check AndroidManifest android:name."
                )
        }
    }
}
