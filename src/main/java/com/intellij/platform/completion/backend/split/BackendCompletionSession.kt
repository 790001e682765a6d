/*
 * Declares what a host can do with a backend completion session and how one is started. The tests
 * drive it in this order: collect responseFlow, wait for CompletionItemsFinished, then send prefix
 * changes or complete an item, and finally stop, which ends the flow with CompletionFinished.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job

interface BackendCompletionSession {
  val request: RpcCompletionRequest

  suspend fun responseFlow(): Flow<RpcCompletionResponseEvent>

  suspend fun completeItem(lookupElementID: RpcCompletionItemId, completionChar: Char, itemPattern: String, prefixLength: Int)

  fun completeItemSync(lookupElement: LookupElement, completionChar: Char, itemPattern: String, prefixLength: Int)

  fun stop()

  /**
   * The tests expect null for an id that was never sent.
   */
  fun findCompletionResult(id: RpcCompletionItemId): CompletionResult?

  fun prefixChanged(update: RpcPrefixUpdate)
}

// A child scope of the host's: stopping the session, or a failure in it, never cancels the host's scope.
fun startBackendCompletionSession(request: RpcCompletionRequest, project: Project, hostScope: CoroutineScope): BackendCompletionSession {
  // The SupervisorJob is a child of the host's job, so cancelling the host still cancels the
  // session; the dispatcher comes from the host's context.
  val sessionScope = CoroutineScope(hostScope.coroutineContext + SupervisorJob(hostScope.coroutineContext.job))
  return BackendCompletionSessionImpl(request, sessionScope, project)
}

internal val bcLogger: Logger = Logger("backend completion")
