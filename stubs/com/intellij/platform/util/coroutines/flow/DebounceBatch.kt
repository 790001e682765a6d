// Stand-in for the host's flow batching: what comes within the duration after an element goes out with it.
package com.intellij.platform.util.coroutines.flow

import kotlin.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn

fun <T : Any> Flow<T>.debounceBatch(duration: Duration): Flow<List<T>> = flow {
  coroutineScope {
    val elements = produceIn(this)
    for (first in elements) {
      delay(duration)
      val batch = mutableListOf(first)
      while (true) batch += elements.tryReceive().getOrNull() ?: break
      emit(batch)
    }
  }
}
