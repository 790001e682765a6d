/*
 * Drives a backend completion session as a host would and checks the events it streams. start()
 * registers WordsContributor, opens an editor whose '|' marks the caret, sets its version to 1 and
 * starts a session on the test's scope, whose events produceIn gathers into a channel. next()
 * reads one event and remembers item names, so ids and arrangements can be checked by word;
 * finish() stops the session and returns what the stream still sends.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangement
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent.*
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate.Append
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate.Truncate
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rdserver.editors.BackendEditorHost
import example.WordsContributor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Timeout

/**
 * In seconds: a test that waits for an event that never comes fails instead of hanging.
 */
@Timeout(10)
class BackendCompletionSessionTest {
  private lateinit var editor: Editor
  private lateinit var session: BackendCompletionSession
  private lateinit var events: ReceiveChannel<RpcCompletionResponseEvent>
  /**
   * Filled from every NewItems in a test, even across several sessions; ids come from one
   * process-wide counter, so they don't collide.
   */
  private val names = mutableMapOf<RpcCompletionItemId, String>()

  // Plays the host: opens an editor at version 1 and starts a session on it.
  private suspend fun CoroutineScope.start(text: String, request: (RpcCompletionRequest) -> RpcCompletionRequest = { it }) {
    // addIfAbsent makes repeated starts register the contributor only once.
    CompletionContributor.register(WordsContributor)
    // "fo|xy" gives the text "foxy" with the caret at 2.
    editor = Editor(text.replace("|", ""), text.indexOf('|'))
    BackendEditorHost.setVersion(editor, 1)
    session = startBackendCompletionSession(request(RpcCompletionRequest(editor.id, 1, CompletionType.BASIC, 1)), Project(), this)
    // produceIn starts collecting at once, so events wait in the channel until the test reads
    // them.
    events = session.responseFlow().produceIn(this)
  }

  private suspend fun next() = events.receive().also { event ->
    if (event is NewItems) event.items.forEach { names[it.id] = it.lookupString }
  }

  private suspend fun untilItemsFinished() {
    // If the stream ends first, receive throws ClosedReceiveChannelException and the test fails.
    while (next() != CompletionItemsFinished) continue
  }

  /**
   * Throws NoSuchElementException for a word no NewItems has offered.
   */
  private fun id(name: String) = names.entries.first { it.value == name }.key

  private fun RpcCompletionArrangement.show() =
    "${weights.map { "${names[it.id]}=${it.weight}" }} ${nonMatchedIds.map(names::get)} ${startMatches.map(names::get)}"

  // What the EDT has queued goes out first; then the session stops and the rest of its stream is read.
  private suspend fun finish(): List<RpcCompletionResponseEvent> {
    withContext(Dispatchers.EDT) {}
    session.stop()
    return events.toList()
  }

  @Test
  fun `streams the items in their arrangement`(): Unit = runBlocking {
    start("foo foobar barfoo fo|")
    assertEquals(Advertisement("3 words"), next())
    // Every word contains the prefix "fo"; foo and foobar also start with it, barfoo doesn't.
    assertEquals("[foo=0, foobar=1, barfoo=2] [] [foo, foobar]", (next() as NewItems).arrangement.show())
    assertEquals(CompletionItemsFinished, next())
    assertEquals(listOf(CompletionFinished), finish())
  }

  @Test
  fun `fails for an unknown editor, another version or an invalid file`(): Unit = runBlocking {
    val failed = listOf(CompletionFailed, CompletionFinished)
    // Editor ids start at 1, so -1 names no open editor.
    start("fo|") { it.copy(editorId = EditorId(-1)) }
    assertEquals(failed, finish())
    start("fo|") { it.copy(startingEditorVersion = 2) }
    assertEquals(failed, finish())
    // getPsiFile caches one PsiFile per document, so the session sees this invalidated file.
    start("fo|") { PsiDocumentManager.getPsiFile(editor.document).isValid = false; it }
    assertEquals(failed, finish())
  }

  @Test
  fun `completes a chosen item`(): Unit = runBlocking {
    start("foo foobar barfoo fo|xy")
    untilItemsFinished()
    session.completeItem(id("foobar"), '\n', "foobar", 2)
    // The stub handler replaces "fo" at 18..20 with "foobar", since '\n' isn't Tab, and keeps
    // "xy": the caret lands at 18 + 6 = 24.
    assertEquals("foo foobar barfoo foobarxy" to 24, editor.document.text to editor.caretModel.primaryCaret.offset)
    finish()
  }

  @Test
  fun `ignores an unknown item`(): Unit = runBlocking {
    start("foo fo|")
    untilItemsFinished()
    // toRpc never issues -1, so neither the text nor the caret changes.
    session.completeItem(RpcCompletionItemId(-1), '\n', "foo", 2)
    assertEquals("foo fo" to 6, editor.document.text to editor.caretModel.primaryCaret.offset)
    finish()
  }

  @Test
  fun `re-arranges the items as the client types`(): Unit = runBlocking {
    start("foo foobar barfoo fo|")
    untilItemsFinished()
    session.prefixChanged(Append('o'))
    session.prefixChanged(Append('b'))
    // After "o" the prefix "foo" still matches all three words, so the arrangement repeats; after
    // "ob" only foobar contains "foob".
    assertEquals(
      listOf("[foo=0, foobar=1, barfoo=2] [] [foo, foobar]", "[foobar=0] [foo, barfoo] [foobar]", "CompletionFinished"),
      finish().map { if (it is NewArrangement) it.arrangement.show() else "$it" },
    )
  }

  @Test
  fun `ignores typing before the items finish and after the addition is truncated past its start`(): Unit = runBlocking {
    start("foo fo|")
    session.prefixChanged(Append('o'))
    untilItemsFinished()
    session.prefixChanged(Truncate)
    session.prefixChanged(Append('o'))
    // No NewArrangement at all: typing before the items finish, and after a Truncate with nothing
    // typed, is dropped.
    assertEquals(listOf(CompletionFinished), finish())
  }

  @Test
  fun `stop ends the stream and leaves the host scope active`(): Unit = runBlocking {
    start("foo bar fo|")
    session.stop()
    // Stopped at once, the stream still advertises, finishes its items and ends, but sends no
    // NewItems.
    assertEquals(listOf(Advertisement("2 words"), CompletionItemsFinished, CompletionFinished), events.toList())
    assertTrue(isActive)
  }

  @Test
  fun `finds the result sent under an id`(): Unit = runBlocking {
    start("foo fo|")
    untilItemsFinished()
    assertEquals("foo", session.findCompletionResult(id("foo"))?.lookupElement?.lookupString)
    assertNull(session.findCompletionResult(RpcCompletionItemId(-1)))
    finish()
  }
}
