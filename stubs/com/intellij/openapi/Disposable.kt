// Stand-in for the host's disposable type.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
