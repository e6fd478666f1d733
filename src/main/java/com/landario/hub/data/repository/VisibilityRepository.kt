/*
 * Filters catalog items in two ways. One filter drops items flagged hidden or withdrawn. The other
 * keeps only items whose package the PackageManager can find. The same lookup gives an
 * InstallStatus for a single package. One lazily created instance holds the application Context.
 */
package com.landario.hub.data.repository

import android.content.Context
import android.content.pm.PackageManager

import com.landario.hub.feature.AppCatalogItem
import com.landario.hub.model.InstallStatus

class VisibilityRepository private constructor(private val context: Context) {

    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that another thread
         * published.
         */
        @Volatile
        private var instance: VisibilityRepository? = null

        fun getInstance(context: Context): VisibilityRepository =
            instance ?: synchronized(this) {
                // The second check inside the lock stops racing threads from each building an
                // instance.
                instance ?: VisibilityRepository(context.applicationContext).also {
                    instance = it
                }
            }

        /**
         * After a reset, the next getInstance call builds a fresh instance.
         */
        fun resetInstance() = synchronized(this) { instance = null }
    }

    /**
     * Used by Discover screen.
     * Shows all items EXCEPT admin-hidden and withdrawn.
     */
    fun getVisibleForDiscover(items: List<AppCatalogItem>): List<AppCatalogItem> =
        items.filter { !it.isHidden && !it.isWithdrawn }

    /**
     * Used by Installed screen.
     * Shows only items with confirmed installed packages.
     */
    fun getVisibleForInstalled(items: List<AppCatalogItem>): List<AppCatalogItem> =
        items.filter { isPackageInstalled(it.packageName) }

    private fun isPackageInstalled(packageName: String): Boolean {
        // A blank name counts as not installed without querying the PackageManager.
        if (packageName.isBlank()) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    /** Maps whether the package is installed to an InstallStatus. */
    fun installStatusFor(packageName: String): InstallStatus =
        if (isPackageInstalled(packageName)) InstallStatus.INSTALLED else InstallStatus.NOT_INSTALLED
}
