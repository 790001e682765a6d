// Stand-in for the host's PSI: a file is the text of a document, an element a piece of that text.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class FileViewProvider(val document: Document)

class PsiFile(val viewProvider: FileViewProvider) {
  @Volatile
  var isValid: Boolean = true
  val text: String get() = viewProvider.document.text
}

class PsiElement(val containingFile: PsiFile, val text: String) {
  val isValid: Boolean get() = containingFile.isValid
}

interface PsiReference {
  val endOffset: Int
}

// There is one document model, so documents are always committed.
object PsiDocumentManager {
  private val files = ConcurrentHashMap<Document, PsiFile>()

  fun getInstance(project: Project): PsiDocumentManager = this

  fun getPsiFile(document: Document): PsiFile = files.getOrPut(document) { PsiFile(FileViewProvider(document)) }

  fun isCommitted(document: Document): Boolean = true

  fun commitAllDocuments() {}
}
