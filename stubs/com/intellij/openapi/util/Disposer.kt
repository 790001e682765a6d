// Stand-in for the host's disposer.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  /**
   * Disposes again on every call.
   */
  fun dispose(disposable: Disposable) {
    disposable.dispose()
  }
}
