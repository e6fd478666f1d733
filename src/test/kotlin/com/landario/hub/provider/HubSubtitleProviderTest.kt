/*
 * Tests HubSubtitleProvider as a child app reaches it through ContentResolver. call() methods
 * validate, subscribe and revoke session handles, answering with a Bundle that holds a validity
 * flag, a reason or a tree content URI. query lists a content's registered files, and opening a
 * file URI serves a registered file from its saved copy. Handles and file lists are registered on
 * the live provider instance and persist, so a freshly created provider sees the same revocations.
 */
package com.landario.hub.provider

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.provider.HubSubtitleProvider.Companion.BUNDLE_CONTENT_URI
import com.landario.hub.provider.HubSubtitleProvider.Companion.BUNDLE_HANDLE_ID
import com.landario.hub.provider.HubSubtitleProvider.Companion.BUNDLE_REASON
import com.landario.hub.provider.HubSubtitleProvider.Companion.BUNDLE_VALID
import com.landario.hub.provider.HubSubtitleProviderConfig.AUTHORITY
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 2: what a child app gets from HubSubtitleProvider through its ContentResolver. */
@RunWith(RobolectricTestRunner::class)
class HubSubtitleProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val resolver get() = context.contentResolver
    private val root = Uri.parse("content://$AUTHORITY")

    /**
     * Puts the handle id into the extras only when one is given, so null tests a missing id; a
     * null reply from resolver.call fails the test here.
     */
    private fun call(method: String, handleId: String?) =
        resolver.call(root, method, null, Bundle().apply { handleId?.let { putString(BUNDLE_HANDLE_ID, it) } })!!

    private fun reason(handleId: String?) = call(HubSubtitleProviderConfig.METHOD_VALIDATE_SESSION, handleId).getString(BUNDLE_REASON)

    @Test
    fun validatesSessionsRevokesListsTheTreeAndRefusesUnknownFiles() {
        // The local provider behind the authority is the instance the resolver's calls reach, so
        // handles registered on it are visible to them.
        val provider = resolver.acquireContentProviderClient(AUTHORITY)!!.localContentProvider as HubSubtitleProvider
        val now = System.currentTimeMillis()
        // h1 expires a minute from now; old expired a millisecond ago.
        provider.registerHandle("h1", "c1", "acc", "content", now + 60_000)
        provider.registerHandle("old", "c1", "acc", "content", now - 1)
        val saved = File(context.filesDir, "vi.srt").apply { writeText("1\nxin chào\n") }
        // The size registered is 42, not the saved file's length, and the query below reports the
        // registered value.
        provider.registerFiles("c1", listOf(SubtitleFileMeta("vi.srt", 42, "application/x-subrip", saved.path)))

        val valid = call(HubSubtitleProviderConfig.METHOD_VALIDATE_SESSION, "h1")
        assertTrue(valid.getBoolean(BUNDLE_VALID))
        assertEquals("content://$AUTHORITY/tree/c1", valid.getString(BUNDLE_CONTENT_URI))
        // A null or blank id is invalid input, an unknown id is not found, and a handle past its
        // expiry is expired.
        assertEquals(HubSubtitleProvider.REASON_INVALID_INPUT, reason(null))
        assertEquals(HubSubtitleProvider.REASON_INVALID_INPUT, reason(" "))
        assertEquals(HubSubtitleProvider.REASON_NOT_FOUND, reason("none"))
        assertEquals(HubSubtitleProvider.REASON_EXPIRED, reason("old"))
        // Subscribe answers as validate does for the handle it names.
        assertTrue(call(HubSubtitleProviderConfig.METHOD_SUBSCRIBE_CONTENT, "h1").getBoolean(BUNDLE_VALID))
        assertEquals(HubSubtitleProvider.REASON_INVALID_INPUT, call(HubSubtitleProviderConfig.METHOD_SUBSCRIBE_CONTENT, null).getString(BUNDLE_REASON))
        // Revoke answers with the valid flag set; afterwards the same handle reports revoked
        // instead of validating.
        assertTrue(call(HubSubtitleProviderConfig.METHOD_REVOKE, "h1").getBoolean(BUNDLE_VALID))
        assertEquals(HubSubtitleProvider.REASON_REVOKED, reason("h1"))
        // Handles and files are kept on disk: a provider created after a restart still knows them.
        val restarted = Robolectric.buildContentProvider(HubSubtitleProvider::class.java).create().get()
        val afterRestart = restarted.call(HubSubtitleProviderConfig.METHOD_VALIDATE_SESSION, null, Bundle().apply { putString(BUNDLE_HANDLE_ID, "h1") })
        assertEquals(HubSubtitleProvider.REASON_REVOKED, afterRestart!!.getString(BUNDLE_REASON))

        // Listing content c1 yields one row, whose document id is /c1/ followed by the file name.
        resolver.query(Uri.parse(HubSubtitleProviderConfig.treeUri("c1")), null, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("/c1/vi.srt", c.getString(c.getColumnIndexOrThrow(HubSubtitleProvider.COLUMN_DOC_ID)))
            assertEquals(42L, c.getLong(c.getColumnIndexOrThrow(HubSubtitleProvider.COLUMN_SIZE)))
            assertEquals(saved.path, c.getString(c.getColumnIndexOrThrow(HubSubtitleProvider.COLUMN_PATH)))
        }
        // A listed file is served from its saved copy; a saved copy that is gone is not found.
        assertEquals("1\nxin chào\n", resolver.openInputStream(Uri.parse(HubSubtitleProviderConfig.fileUri("c1", "vi.srt")))!!.use { String(it.readBytes()) })
        // Deleting the saved copy makes the still-registered file unopenable, and an unregistered
        // name fails the same way.
        saved.delete()
        assertThrows(FileNotFoundException::class.java) {
            resolver.openFileDescriptor(Uri.parse(HubSubtitleProviderConfig.fileUri("c1", "vi.srt")), "r")
        }
        assertThrows(FileNotFoundException::class.java) {
            resolver.openFileDescriptor(Uri.parse(HubSubtitleProviderConfig.fileUri("c1", "en.srt")), "r")
        }
    }
}
