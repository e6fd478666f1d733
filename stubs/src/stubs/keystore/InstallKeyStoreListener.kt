// Registers the Android Keystore stand-in (stubs/) before any test, and so before Robolectric
// creates the application.
package stubs.keystore

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class InstallKeyStoreListener : RunListener() {
    override fun testRunStarted(description: Description?) = AndroidKeyStoreStandIn.install()
}
