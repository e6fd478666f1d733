/*
 * Persists one login session as Gson JSON inside an AES-256-GCM encrypted file in the app's files
 * directory. saveSession maps the login to a SessionEnvelope, deletes any old file, then writes
 * the new payload. loadSession decrypts and parses that payload, returning null when the file is
 * missing, empty or unreadable. clearSession deletes the file, and each of the three calls runs on
 * the IO dispatcher.
 */
package com.landario.hub.data.local

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.landario.hub.data.api.LoginResponse
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecureSessionStorage(
    private val context: Context,
) : SessionStorage {
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sessionFile: EncryptedFile = EncryptedFile.Builder(
        context,
        File(context.filesDir, "session.enc"),
        masterKey,
        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
    ).build()

    private val gson = Gson()

    override suspend fun saveSession(login: LoginResponse) = withContext(Dispatchers.IO) {
        val payload = gson.toJson(SessionEnvelope.fromLogin(login))
        // EncryptedFile will not overwrite an existing file, so remove the old one first.
        deleteSessionFile()
        sessionFile.openFileOutput().use { output ->
            output.write(payload.toByteArray(Charsets.UTF_8))
            output.flush()
        }
    }

    override suspend fun loadSession(): SessionEnvelope? = withContext(Dispatchers.IO) {
        try {
            sessionFile.openFileInput().use { input ->
                val payload = input.readBytes()
                // A zero-byte file counts as no session and is never passed to Gson.
                if (payload.isEmpty()) null
                else gson.fromJson(String(payload, Charsets.UTF_8), SessionEnvelope::class.java)
            }
        } catch (_: FileNotFoundException) {
            null
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun clearSession() = withContext(Dispatchers.IO) {
        deleteSessionFile()
    }

    private fun deleteSessionFile() {
        try {
            // This path must match the one given to the EncryptedFile builder, or saves would fail
            // against a stale file and clears would leave it behind.
            val file = File(context.filesDir, "session.enc")
            if (file.exists()) file.delete()
        } catch (_: Exception) {
        }
    }
}
