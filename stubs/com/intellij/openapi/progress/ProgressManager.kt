// Stand-in for the host's progress checks, which do nothing here.
package com.intellij.openapi.progress

object ProgressManager {
  /**
   * Never throws, unlike the platform.
   */
  fun checkCanceled() {}
}
