/*
 * Reports whether a process named exactly as the package is running. A missing ActivityManager, a
 * null process list or any exception yields false. requiresRehandshakeAfterRestart always returns
 * true.
 */
package com.landario.hub.security

import android.app.ActivityManager
import android.content.Context

object ChildProcessTracker {

  fun isChildAlive(context: Context, childPackageName: String): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      ?: return false
    return try {
      val processes = am.runningAppProcesses ?: return false
      processes.any { it.processName == childPackageName }
    } catch (_: Exception) {
      false
    }
  }

  fun requiresRehandshakeAfterRestart(): Boolean = true
}
