/*
 * Registers a child app with Robolectric's PackageManager. The package is installed at the given
 * version and signed by a TestCert seeded with its own name, so every package gets a distinct key.
 * Its MainActivity gets a launcher filter and, optionally, a filter for the hub's child-launch
 * action on content URIs.
 */
package com.landario.hub.testing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.landario.hub.download.TestCert
import com.landario.hub.util.HubChildLauncher
import org.robolectric.Shadows.shadowOf

/**
 * Installs a child app whose activity takes the launcher intent, and the hub's child-launch intent
 * when [resolvesLaunchAction], into Robolectric's PackageManager.
 */
fun installChildApp(context: Context, pkg: String, version: String, resolvesLaunchAction: Boolean = true) {
    val pm = shadowOf(context.packageManager)
    pm.installPackage(TestCert(pkg).packageInfo(pkg, version))
    val main = ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // Without this filter, a child-launch intent carrying a content URI resolves to no activity of
    // this package.
    if (resolvesLaunchAction) pm.addIntentFilterForActivity(main, IntentFilter(HubChildLauncher.CHILD_LAUNCH_ACTION).apply { addDataScheme("content") })
}
