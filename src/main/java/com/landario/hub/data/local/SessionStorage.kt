/*
 * Contract for saving, loading and clearing the single stored login session.
 */
package com.landario.hub.data.local

import com.landario.hub.data.api.LoginResponse

interface SessionStorage {
    suspend fun saveSession(login: LoginResponse)
    suspend fun loadSession(): SessionEnvelope?
    suspend fun clearSession()
}
