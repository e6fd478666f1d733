/*
 * Turns package broadcasts into a cold Flow: each collection registers its own receiver and
 * unregisters it when collection ends.
 */
package com.landario.hub.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Theo dõi broadcast cài/gỡ/cập nhật package của hệ thống.
 */
class PackageStateObserver(private val context: Context) {

    /** Emits one [PackageEvent] per package broadcast while collected; the half of a replace is skipped. */
    fun observePackageChanges(): Flow<PackageEvent> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The data URI is package:<name>, so the scheme-specific part is the package name;
                // intents without data are ignored.
                val pkg = intent.data?.schemeSpecificPart ?: return
                val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                when (intent.action) {
                    // An update also sends REMOVED and ADDED flagged as replacing, and skipping
                    // those leaves REPLACED as the single Updated event. trySend is used because
                    // onReceive cannot suspend.
                    Intent.ACTION_PACKAGE_ADDED -> if (!replacing) trySend(PackageEvent.Installed(pkg, versionCodeOf(pkg)))
                    Intent.ACTION_PACKAGE_REPLACED -> trySend(PackageEvent.Updated(pkg, versionCodeOf(pkg)))
                    Intent.ACTION_PACKAGE_REMOVED -> if (!replacing) trySend(PackageEvent.Uninstalled(pkg))
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: URI, so without this scheme the filter would
            // match none of them.
            addDataScheme("package")
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        awaitClose { context.unregisterReceiver(receiver) }
    }

    private fun versionCodeOf(packageName: String): Long = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0))
    } catch (_: Exception) {
        // A package that cannot be looked up, such as one already removed, reports version 0.
        0L
    }
}
