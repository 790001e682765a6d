// The host's part of one completion; the README gives the arguments.
package example

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.backend.split.startBackendCompletionSession
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Offers the words of the text, but not the one at the caret.
object WordsContributor : CompletionContributor() {
  /**
   * Splits the text of the position's file on runs of non-word characters and keeps each word
   * once, in first-seen order, leaving out the word at the caret: "foo foobar barfoo fo|" gives
   * foo, foobar and barfoo.
   */
  private fun words(parameters: CompletionParameters) =
    parameters.position.containingFile.text.split(Regex("\\W+")).filter { it.isNotEmpty() && it != parameters.position.text }.distinct()

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    // Every word is handed over; the result set passes on only those that match its prefix.
    words(parameters).forEach { result.addElement(LookupElement(it)) }
  }

  /**
   * Counts every word, matching or not, so "foo bar fo|" advertises "2 words" though bar doesn't
   * contain "fo".
   */
  override fun advertise(parameters: CompletionParameters): String = "${words(parameters).size} words"
}

fun main(args: Array<String>): Unit = runBlocking {
  // The first argument marks the caret with '|': "foo fo|" gives the text "foo fo" with the caret
  // at 6.
  val caret = args[0].indexOf('|')
  val editor = Editor(args[0].removeRange(caret, caret + 1), caret)
  // This version must equal the request's startingEditorVersion (1 below), or the session fails.
  BackendEditorHost.setVersion(editor, 1)
  CompletionContributor.register(WordsContributor)
  val session = startBackendCompletionSession(RpcCompletionRequest(editor.id, 1, CompletionType.BASIC, 1), Project(), this)

  // Maps lookup strings to ids from NewItems, so the second argument can name an item by its
  // string.
  val offered = mutableMapOf<String, RpcCompletionItemId>()
  val itemsFinished = CompletableDeferred<Unit>()
  val printer = launch {
    session.responseFlow().collect { event ->
      println(event)
      if (event is RpcCompletionResponseEvent.NewItems) event.items.forEach { offered[it.lookupString] = it.id }
      if (event == RpcCompletionResponseEvent.CompletionItemsFinished) itemsFinished.complete(Unit)
    }
  }
  // The session ignores typing sent before CompletionItemsFinished, so prefix updates wait for it.
  itemsFinished.await()
  for (char in args.getOrElse(2) { "" }) {
    // '<' stands for a Truncate: "ob<" appends o and b, then drops b.
    session.prefixChanged(if (char == '<') RpcPrefixUpdate.Truncate else RpcPrefixUpdate.Append(char))
  }
  // The re-arrangements run on the EDT: once it has run this, they are sent and printed before the document.
  withContext(Dispatchers.EDT) {}
  args.getOrNull(1)?.let { item ->
    val id = offered[item]
    if (id == null) println("No item '$item' was offered") else session.completeItem(id, '\n', item, 0)
  }
  println(StringBuilder(editor.document.text).insert(editor.caretModel.primaryCaret.offset, '|'))
  // stop() ends the response flow, so the collect above returns; joining before stopping would
  // wait forever.
  session.stop()
  printer.join()
}
