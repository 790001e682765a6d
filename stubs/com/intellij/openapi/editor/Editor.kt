// Stand-in for the host's editor: a plain-text document and a caret; each editor made is open under its id.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.openEditors

class Editor(text: String, caretOffset: Int) {
  val document: Document = Document(text)
  val caretModel: CaretModel = CaretModel(Caret(caretOffset))
  val id: EditorId = EditorId(openEditors.size + 1).also { openEditors[it] = this }
}

open class Document(text: String) {
  var text: String = text
    private set
  val textLength: Int get() = text.length

  /**
   * Needs no write action here, unlike the platform.
   */
  fun replaceString(startOffset: Int, endOffset: Int, s: String) {
    text = text.replaceRange(startOffset, endOffset, s)
  }
}

class CaretModel(val primaryCaret: Caret)

class Caret(var offset: Int)
