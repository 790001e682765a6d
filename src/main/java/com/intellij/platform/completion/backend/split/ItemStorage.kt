/*
 * Indexes the results sent to the client both by id and by lookup element; every method locks the
 * instance, so the two maps change together.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.platform.completion.common.protocol.RpcCompletionItem
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId

internal class ItemStorage {
  /**
   * Keeps registration order, so getAllLookupElements lists elements in the order they were
   * registered.
   */
  private val results = LinkedHashMap<RpcCompletionItemId, CompletionResult>()
  private val ids = HashMap<LookupElement, RpcCompletionItemId>()

  @Synchronized
  fun register(result: CompletionResult, item: RpcCompletionItem) {
    results[item.id] = result
    // An element registered twice maps to its latest id, while both ids still find a result.
    ids[result.lookupElement] = item.id
  }

  @Synchronized
  fun getId(lookupElement: LookupElement): RpcCompletionItemId? = ids[lookupElement]

  @Synchronized
  fun get(id: RpcCompletionItemId): CompletionResult? = results[id]

  @Synchronized
  fun getAllIds(): Set<RpcCompletionItemId> = results.keys.toSet()

  @Synchronized
  fun getAllLookupElements(): List<LookupElement> = results.values.map { it.lookupElement }
}
