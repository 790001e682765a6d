// Stand-in for the host's completion engine, on plain text.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.completion.CompletionInitializationContext.Companion.DUMMY_IDENTIFIER
import com.intellij.codeInsight.completion.CompletionInitializationContext.Companion.IDENTIFIER_END_OFFSET
import com.intellij.codeInsight.completion.CompletionInitializationContext.Companion.SELECTION_END_OFFSET
import com.intellij.codeInsight.completion.CompletionInitializationContext.Companion.START_OFFSET
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only BASIC exists here; the public enum also has SMART and CLASS_NAME.
 */
enum class CompletionType { BASIC }

interface CompletionProcess

private fun identifierStart(text: String, offset: Int) = offset - text.take(offset).takeLastWhile { it.isJavaIdentifierPart() }.length

private fun identifierEnd(text: String, offset: Int) = offset + text.drop(offset).takeWhile { it.isJavaIdentifierPart() }.length

// The one matching rule: an item matches a prefix it contains, and is a start match when it begins with it, ignoring case.
private fun LookupElement.matches(prefix: String) = lookupString.contains(prefix, ignoreCase = true)

private fun LookupElement.startsWith(prefix: String) = lookupString.startsWith(prefix, ignoreCase = true)

class OffsetMap(offsets: Map<String, Int>) : Disposable {
  private val offsets = HashMap(offsets)
  private val modified = HashSet<String>()

  fun getOffset(key: String): Int = offsets[key] ?: -1

  fun addOffset(key: String, offset: Int) {
    offsets[key] = offset
    modified += key
  }

  fun wasModified(key: String): Boolean = key in modified

  override fun dispose() {
    offsets.clear()
  }
}

class OffsetsInFile(val file: PsiFile, val offsets: OffsetMap) {
  // Plain text has no injected fragments, so these offsets are already in the top-level file.
  fun toTopLevelFile(): OffsetsInFile = this
}

class CompletionInitializationContext(val editor: Editor, val file: PsiFile, val offsetMap: OffsetMap) {
  val hostOffsets: OffsetsInFile = OffsetsInFile(file, offsetMap)
  /**
   * A fixed "TEXT" string here, where the public class gives the Language at the position.
   */
  val positionLanguage: String = "TEXT"
  val selectionEndOffset: Int get() = offsetMap.getOffset(SELECTION_END_OFFSET)
  var replacementOffset: Int
    get() = offsetMap.getOffset(IDENTIFIER_END_OFFSET)
    set(value) = offsetMap.addOffset(IDENTIFIER_END_OFFSET, value)

  companion object {
    const val START_OFFSET = "start"
    const val SELECTION_END_OFFSET = "selectionEnd"
    const val IDENTIFIER_END_OFFSET = "identifierEnd"
    const val DUMMY_IDENTIFIER = "DummyIdentifier"
  }
}

class CompletionParameters(val position: PsiElement, val process: CompletionProcess)

fun interface CopyOffsetsSupplier {
  fun ensureUpdatedAndGetNewOffsets(): OffsetsInFile
}

object CompletionInitializationUtil {
  fun createCompletionInitializationContext(
    project: Project, editor: Editor, caret: Caret, invocationCount: Int, type: CompletionType,
  ): CompletionInitializationContext {
    val offset = caret.offset
    val offsets = mapOf(
      START_OFFSET to offset, SELECTION_END_OFFSET to offset,
      IDENTIFIER_END_OFFSET to identifierEnd(editor.document.text, offset),
    )
    return CompletionInitializationContext(editor, PsiDocumentManager.getPsiFile(editor.document), OffsetMap(offsets))
  }

  fun insertDummyIdentifier(context: CompletionInitializationContext, process: CompletionProcess) = CopyOffsetsSupplier {
    val start = context.offsetMap.getOffset(START_OFFSET)
    val copy = Document(context.file.text.replaceRange(start, context.selectionEndOffset, DUMMY_IDENTIFIER))
    OffsetsInFile(PsiFile(FileViewProvider(copy)), OffsetMap(mapOf(START_OFFSET to start)))
  }

  /**
   * Returns its argument unchanged; the public method moves the offsets into an injected fragment
   * when the caret is in one.
   */
  fun toInjectedIfAny(originalFile: PsiFile, hostCopyOffsets: OffsetsInFile): OffsetsInFile = hostCopyOffsets

  fun createCompletionParameters(
    context: CompletionInitializationContext, process: CompletionProcess, file: OffsetsInFile,
  ): CompletionParameters {
    val text = file.file.text
    val offset = file.offsets.getOffset(START_OFFSET)
    return CompletionParameters(PsiElement(file.file, text.substring(identifierStart(text, offset), identifierEnd(text, offset))), process)
  }
}

class CompletionResult(val lookupElement: LookupElement, val prefix: String) {
  val isStartMatch: Boolean get() = lookupElement.startsWith(prefix)
}

class CompletionResultSet(private val prefix: String, private val consumer: (CompletionResult) -> Unit) {
  fun addElement(element: LookupElement) {
    if (element.matches(prefix)) consumer(CompletionResult(element, prefix))
  }
}

abstract class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  open fun advertise(parameters: CompletionParameters): String? = null

  open fun duringCompletion(context: CompletionInitializationContext) {}

  companion object {
    private val contributors = CopyOnWriteArrayList<CompletionContributor>()

    fun register(contributor: CompletionContributor) {
      contributors.addIfAbsent(contributor)
    }

    /**
     * Ignores the language and the project and returns every registered contributor; the public
     * method returns those registered for the language.
     */
    fun forLanguageHonorDumbness(language: String, project: Project): List<CompletionContributor> = contributors

    /**
     * Ignores the parameters, unlike the public method, which picks contributors by the language
     * at the position.
     */
    fun forParameters(parameters: CompletionParameters): List<CompletionContributor> = contributors
  }
}

object CompletionService {
  fun performCompletion(parameters: CompletionParameters, consumer: (CompletionResult) -> Unit) {
    val result = CompletionResultSet(parameters.position.text.substringBefore(DUMMY_IDENTIFIER), consumer)
    for (contributor in CompletionContributor.forParameters(parameters)) {
      contributor.fillCompletionVariants(parameters, result)
    }
  }
}

object CompletionProgressIndicator {
  fun findReplacementOffset(selectionEndOffset: Int, reference: PsiReference): Int = maxOf(selectionEndOffset, reference.endOffset)
}

class BaseCompletionLookupArranger(process: CompletionProcess) {
  private val results = ArrayList<CompletionResult>()
  private var additionalPrefix = ""

  @Synchronized
  fun addElement(result: CompletionResult) {
    results += result
  }

  @Synchronized
  fun prefixChanged(additionalPrefix: String) {
    this.additionalPrefix = additionalPrefix
  }

  // The elements that still match the prefix with the typed addition, start matches first, and the index to select.
  @Synchronized
  fun arrangeItems(): Pair<List<LookupElement>, Int> {
    val typed = results.map { it.lookupElement to it.prefix + additionalPrefix }
    val matching = typed.filter { (element, prefix) -> element.matches(prefix) }
    // The index to select is always 0 here; the public arranger computes which item to select.
    return matching.sortedByDescending { (element, prefix) -> element.startsWith(prefix) }.map { it.first } to 0
  }
}

class CodeCompletionHandlerBase private constructor() {
  // The prefix before the caret gives way to the item; Tab ('\t') replaces the rest of the identifier too.
  fun handleCompletionElementSelected(
    item: LookupElement, items: List<LookupElement>, completionChar: Char,
    offsetMap: OffsetMap, hostOffsets: OffsetsInFile, editor: Editor, identifierEndOffset: Int,
  ) {
    val caret = editor.caretModel.primaryCaret
    val start = identifierStart(editor.document.text, caret.offset)
    val end = if (completionChar == '\t') identifierEndOffset else caret.offset
    editor.document.replaceString(start, end, item.lookupString)
    caret.offset = start + item.lookupString.length
  }

  companion object {
    fun createHandler(type: CompletionType): CodeCompletionHandlerBase = CodeCompletionHandlerBase()
  }
}
