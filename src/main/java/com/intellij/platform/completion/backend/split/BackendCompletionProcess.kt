/*
 * Holds the state of one backend completion run and runs the registered contributors for it.
 * runCompletionContributors works inside a read action: the session checks the position first,
 * then each result goes into the channel, which is closed on every way out. Disposing the process
 * disposes its OffsetMap.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcess
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionService
import com.intellij.codeInsight.completion.OffsetMap
import com.intellij.codeInsight.completion.OffsetsInFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

internal class BackendCompletionProcess(
  editor: Editor,
  var myHostOffsets: OffsetsInFile,
  val offsetMap: OffsetMap,
  responseChannel: ResponseChannel,
  session: BackendCompletionSessionImpl,
) : CompletionProcess, Disposable {
  /**
   * Must be assigned before it is read; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var parameters: CompletionParameters

  override fun dispose() {
    Disposer.dispose(offsetMap)
  }
}

internal suspend fun runCompletionContributors(
  channel: SendChannel<CompletionResult>,
  session: BackendCompletionSessionImpl,
  initContext: CompletionInitializationContext,
  parameters: CompletionParameters,
) {
  // The consumer below is a plain lambda, so it checks this captured job to stop with a
  // CancellationException once the coroutine is cancelled.
  val job = currentCoroutineContext().job
  try {
    readAction {
      session.duringCompletion(initContext, parameters)
      // duringCompletion cancels the session when the position is invalid: no contributor runs then.
      job.ensureActive()
      CompletionService.performCompletion(parameters) { result ->
        job.ensureActive()
        // trySend never suspends; a result the channel can't take at once is dropped.
        channel.trySend(result)
      }
    }
  }
  finally {
    // Closing in finally ends the reader's loop after success, cancellation or an exception alike.
    channel.close()
  }
}
