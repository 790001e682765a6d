// Stand-in for the host's dumb-mode access: there is no dumb mode, so the action just runs.
package com.intellij.util.indexing

enum class DumbModeAccessType {
  RELIABLE_DATA_ONLY;

  fun <T> ignoreDumbMode(action: () -> T): T = action()
}
