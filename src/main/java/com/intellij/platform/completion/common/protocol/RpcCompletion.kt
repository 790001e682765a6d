/*
 * Defines the messages between client and backend: a request naming an editor and its version,
 * items with numeric ids, arrangements of those ids, response events and prefix updates. toRpc
 * gives each converted result a fresh id from the process-wide counter in RpcCompletionStat.
 * Events are data classes or objects, so they compare by value.
 */
package com.intellij.platform.completion.common.protocol

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.editor.impl.EditorId
import java.util.concurrent.atomic.AtomicInteger

/**
 * startingEditorVersion must equal the version the host has for the editor; otherwise the tests
 * expect CompletionFailed.
 */
data class RpcCompletionRequest(
  val editorId: EditorId,
  val startingEditorVersion: Int,
  val completionType: CompletionType,
  val invocationCount: Int,
)

data class RpcCompletionItemId(val id: Int)

data class RpcCompletionItem(val id: RpcCompletionItemId, val lookupString: String)

data class RpcCompletionItemWeight(val id: RpcCompletionItemId, val weight: Int)

/**
 * After "ob" is typed onto the prefix "fo", the tests expect weights for foobar only, foo and
 * barfoo as non-matched, and foobar as a start match.
 */
data class RpcCompletionArrangement(
  val weights: List<RpcCompletionItemWeight>,
  val nonMatchedIds: List<RpcCompletionItemId>,
  val startMatches: List<RpcCompletionItemId>,
)

sealed interface RpcCompletionResponseEvent {
  data class NewItems(val items: List<RpcCompletionItem>, val arrangement: RpcCompletionArrangement) : RpcCompletionResponseEvent
  data class NewArrangement(val arrangement: RpcCompletionArrangement) : RpcCompletionResponseEvent
  data class Advertisement(val message: String) : RpcCompletionResponseEvent
  data object CompletionItemsFinished : RpcCompletionResponseEvent
  data object CompletionFailed : RpcCompletionResponseEvent
  data object CompletionFinished : RpcCompletionResponseEvent
}

sealed interface RpcPrefixUpdate {
  data class Append(val char: Char) : RpcPrefixUpdate
  data object Truncate : RpcPrefixUpdate
}

// Every converted item takes the next count as its id, so ids stay unique in the process.
fun CompletionResult.toRpc(): RpcCompletionItem =
  RpcCompletionItem(RpcCompletionItemId(RpcCompletionStat.convertedItems.incrementAndGet()), lookupElement.lookupString)

object RpcCompletionStat {
  // incrementAndGet makes the first id 1, so -1 is never issued.
  internal val convertedItems = AtomicInteger()

  fun dumpToStdout() {
    println("RpcCompletionStat: ${convertedItems.get()} completion items converted")
  }
}
