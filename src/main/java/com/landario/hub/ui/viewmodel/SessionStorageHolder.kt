/*
 * Lazily builds one SecureSessionStorage, shared by every caller, using double-checked locking;
 * reset drops it so the next call builds a fresh one.
 */
package com.landario.hub.ui.viewmodel

import android.app.Application
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.local.SessionStorage

/**
 * Holder for [SessionStorage] so it is a single application-scoped instance.
 */
object SessionStorageHolder {

    @Volatile
    private var instance: SessionStorage? = null

    fun sessionStorageFor(app: Application): SessionStorage {
        return instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            instance ?: SecureSessionStorage(app).also { instance = it }
        }
    }

    fun reset() {
        synchronized(this) { instance = null }
    }
}
