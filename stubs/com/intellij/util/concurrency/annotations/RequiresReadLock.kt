// Stand-in for the host's threading annotation.
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock
