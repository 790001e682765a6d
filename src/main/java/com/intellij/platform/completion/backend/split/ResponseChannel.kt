/*
 * Buffers response events in an unbounded channel and exposes them as a flow; two helpers write
 * the events for an advertisement and for a failed completion.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import javax.swing.Icon
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.consumeAsFlow

internal class ResponseChannel(request: RpcCompletionRequest) {
  private val channel = Channel<RpcCompletionResponseEvent>(Channel.UNLIMITED)

  // Job completion handlers call this, so it never suspends; after close() the event is dropped.
  fun send(event: RpcCompletionResponseEvent) {
    channel.trySend(event)
  }

  fun close() {
    // Events already queued are still delivered before the flow completes.
    channel.close()
  }

  /**
   * consumeAsFlow can be collected only once; a second collection throws IllegalStateException,
   * and cancelling the collector cancels the channel.
   */
  fun flow(): Flow<RpcCompletionResponseEvent> = channel.consumeAsFlow()
}

internal fun registerAdvertisement(responseChannel: ResponseChannel, message: String, icon: Icon?, request: RpcCompletionRequest) {
  responseChannel.send(RpcCompletionResponseEvent.Advertisement(message))
}

internal suspend fun FlowCollector<RpcCompletionResponseEvent>.emitCompletionFailure() {
  emit(RpcCompletionResponseEvent.CompletionFailed)
  // CompletionFailed comes before CompletionFinished, the pair the tests expect on failure.
  emit(RpcCompletionResponseEvent.CompletionFinished)
}
